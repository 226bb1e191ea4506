/*
 * Builds 8-float transforms and edits them in place. setColor zeroes the colour multipliers and
 * puts the colour in the offsets; setTint does the reverse.
 */
package rs.lib.mp.color

/**
 * Colour transforms: 8 floats, the red, green, blue and alpha multipliers, then the offsets
 * added after them (0..1). A drawn colour channel is channel * multiplier + offset.
 */
object ColorTransformUtil {
    @JvmStatic
    fun createIdentity() = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** One solid colour, 0xRRGGBB, keeping the alpha. */
    @JvmStatic
    fun setColor(transform: FloatArray, rgb: Int) {
        for (i in 0..2) {
            transform[i] = 0f
            transform[4 + i] = channel(rgb, i)
        }
    }

    /** Multiplies the colours by 0xRRGGBB, keeping the alpha. */
    @JvmStatic
    fun setTint(transform: FloatArray, rgb: Int) {
        for (i in 0..2) {
            transform[i] = channel(rgb, i)
            transform[4 + i] = 0f
        }
    }

    /**
     * Shifts by 16, 8 then 0 bits. For 0xFF8000, red is 1, green is 128/255 ≈ 0.502 and blue is 0.
     */
    private fun channel(rgb: Int, i: Int) = (rgb shr (16 - 8 * i) and 0xFF) / 255f
}
