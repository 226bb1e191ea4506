package gl.texture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.math.MathKt;

public final class MathUtils {
    public static final MathUtilsCompanion companion = new MathUtilsCompanion(null);
    public static final class MathUtilsCompanion {

        /**
         * If the lower bound exceeds the upper bound, the upper bound wins.
         */
        public final float clamp(float f, float f2, float f3) {
            return Math.min(Math.max(f, f2), f3);
        }

        public final float clamp01(float f) {
            if (f > 1.0f) {
                return 1.0f;
            }
            return f < 0.0f ? 0.0f : f;
        }

        public final float lerp(float v1, float v2, float f) {
            return ((v2 - v1) * f) + v1;
        }

        /**
         * For example, 300 gives log2 of about 8.23, rounded up to 9, so 512; an exact power such
         * as 256 stays 256.
         */
        public final int nextPowerOfTwo(int i) {
            return 1 << ((int) Math.ceil(MathKt.log(i, 2.0d)));
        }

        /**
         * For a positive f2 the result lies in [0, f2); for example, -1 mod 3 gives 2.
         */
        public final float positiveMod(float f, float f2) {
            float f3 = f % f2;
            return f3 < 0.0f ? f3 + f2 : f3;
        }

        /**
         * The input is not clamped and is expected in [0,1].
         */
        public final float smoothstep(float x) {
            return x * x * (3.0f - (x * 2.0f));
        }

        private MathUtilsCompanion() {
        }

        public /* synthetic */ MathUtilsCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
