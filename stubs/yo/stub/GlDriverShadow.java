/*
 * Any other name leaves the params of glGetIntegerv untouched and raises no GL error, whereas a
 * real GL ES driver fills them for valid names and flags GL_INVALID_ENUM otherwise.
 */
package yo.stub;

import android.opengl.GLES20;

import java.util.HashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU's GL driver under Robolectric. It answers the queries the engine makes:
 * the GL version, the maximum texture size, the bound framebuffer and the viewport (as last set),
 * and glIsTexture for the names it gave and has not deleted. Drawing stays a no-op; the framebuffer
 * the last draw went to is kept. It extends
 * Robolectric's ShadowGLES20, which hands out the texture, framebuffer, shader and program names.
 */
@Implements(GLES20.class)
public class GlDriverShadow extends ShadowGLES20 {
    public static final String VERSION = "OpenGL ES 2.0 (stand-in)";
    public static final int MAX_TEXTURE_SIZE = 4096;
    private static final HashSet<Integer> textures = new HashSet<>();
    private static int frameBuffer;
    /** The framebuffer bound at the last glDrawArrays. */
    public static int lastDrawFrameBuffer;
    private static final int[] viewport = new int[4];

    @Resetter
    public static void reset() {
        textures.clear();
        frameBuffer = 0;
        lastDrawFrameBuffer = 0;
        java.util.Arrays.fill(viewport, 0);
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VERSION ? VERSION : "stand-in";
    }

    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        if (name == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        } else if (name == GLES20.GL_FRAMEBUFFER_BINDING) {
            params[offset] = frameBuffer;
        } else if (name == GLES20.GL_VIEWPORT) {
            System.arraycopy(viewport, 0, params, offset, 4);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] names, int offset) {
        ShadowGLES20.glGenTextures(n, names, offset);
        for (int i = 0; i < n; i++) {
            textures.add(names[offset + i]);
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            textures.remove(names[offset + i]);
        }
    }

    @Implementation
    protected static boolean glIsTexture(int name) {
        return textures.contains(name);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int name) {
        // The target is ignored here, whereas real GL ES accepts only GL_FRAMEBUFFER and flags any
        // other.
        frameBuffer = name;
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        lastDrawFrameBuffer = frameBuffer;
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }
}
