/*
 * Stateless float helpers, reached through the static companion instance.
 */
package gl.texture;

import kotlin.math.MathKt;

public final class MathUtils {
    public static final MathUtilsCompanion companion = new MathUtilsCompanion();
    public static final class MathUtilsCompanion {

        public final float clamp(float value, float min, float max) {
            return Math.min(Math.max(value, min), max);
        }

        public final float clamp01(float value) {
            if (value > 1.0f) {
                return 1.0f;
            }
            return value < 0.0f ? 0.0f : value;
        }

        public final float lerp(float v1, float v2, float t) {
            // t of 0 gives v1 and t of 1 gives v2; t is not clamped, so 2 extrapolates past v2.
            return ((v2 - v1) * t) + v1;
        }

        public final int nextPowerOfTwo(int value) {
            // Rounds up through a base-2 logarithm: 5 gives log 2.32, ceiling 3, result 8; 1 gives
            // 1.
            return 1 << ((int) Math.ceil(MathKt.log(value, 2.0d)));
        }

        /**
         * For a positive modulus the result lies in [0, modulus); for example, -1 mod 3 gives 2.
         */
        public final float positiveMod(float value, float modulus) {
            float remainder = value % modulus;
            return remainder < 0.0f ? remainder + modulus : remainder;
        }

        public final float smoothstep(float x) {
            // Cubic ease 3x² − 2x³ with no clamping of x: 0.5 gives 0.25 × 2 = 0.5.
            return x * x * (3.0f - (x * 2.0f));
        }

        private MathUtilsCompanion() {
        }
    }

}
