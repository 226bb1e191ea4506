/*
 * Makes fresh 16-float matrices; each call returns a new array that callers may change freely.
 */
package rs.lib.mp.pixi

/** 4x4 column-major matrices, as GL takes them. */
class Matrices {
    companion object {
        fun createIdentity(): FloatArray {
            // FloatArray starts at zeros, so only the diagonal cells 0, 5, 10 and 15 need setting
            // to 1.
            val m = FloatArray(16)
            m[0] = 1f
            m[5] = 1f
            m[10] = 1f
            m[15] = 1f
            return m
        }

        /** A projection to fill in: its scale (0, 5) and offset (12, 13) start as the identity's. */
        fun createProjection(): FloatArray = createIdentity()
    }
}
