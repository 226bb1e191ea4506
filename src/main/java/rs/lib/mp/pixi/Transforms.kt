package rs.lib.mp.pixi

/**
 * Multiplies 4x4 column-major matrices in place, with the left factor first.
 */
object Transforms {
    /** out = a × out, both 4x4 column-major. */
    @JvmStatic
    fun multiply(a: FloatArray, out: FloatArray) {
        // out is both a factor and the result, so its old values are copied first; otherwise later
        // cells would read cells already overwritten.
        val b = out.copyOf()
        for (column in 0..3) {
            for (row in 0..3) {
                var sum = 0f
                for (k in 0..3) sum += a[k * 4 + row] * b[column * 4 + k]
                out[column * 4 + row] = sum
            }
        }
    }
}
