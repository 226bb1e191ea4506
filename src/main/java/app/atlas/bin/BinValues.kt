/*
 * Parses the atlas binary files' comma-separated number strings. readRect builds on readFloats,
 * which checks the count, trims each part and converts it to a float.
 */
package app.atlas.bin

import rs.lib.mp.pixi.Painter

/** Numbers as the .bin files write them (atlas.fbs): comma-separated decimals in a string. */
object BinValues {
    /** "x,y,width,height" as a rectangle; null when absent. */
    @JvmStatic
    fun readRect(value: String?): Painter? {
        val v = readFloats(value, 4) ?: return null
        return Painter(v[0], v[1], v[2], v[3])
    }

    /** count numbers; null when absent, an error when the count differs. */
    @JvmStatic
    fun readFloats(value: String?, count: Int): FloatArray? {
        if (value == null) return null
        val parts = value.split(',')
        // For example, "1,2,3" with count 4 fails here with "expected 4 numbers: 1,2,3". A part
        // that is not a number fails later, in toFloat.
        require(parts.size == count) { "expected $count numbers: $value" }
        return FloatArray(count) { parts[it].trim().toFloat() }
    }
}
