/*
 * Replaces GLES20 calls under Robolectric and notes what a test needs to check afterwards. It
 * tracks the active unit and the texture last bound on each unit. That lets parameter calls, image
 * uploads and draws be credited to the texture bound on the active unit, so the order of
 * glActiveTexture, then glBindTexture, then the call matters. Uniform locations are handed out by
 * name, so values can be looked up by name.
 */
package gl.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import yo.stub.GlDriverShadow;

/**
 * Test probe over the GL stand-in (`@Config(shadows = GlRecorder.class)`): notes the textures bound
 * to the units at each draw, the uniforms set (by name), the shader sources and the textures
 * attached, the texture parameters (by texture and name) and the formats of each image upload,
 * GLUtils' sub-image included (add GlRecorder.Utils to the shadows). Static:
 * a test clears it with reset() first.
 */
@Implements(GLES20.class)
public class GlRecorder extends GlDriverShadow {
    /**
     * Index of the active unit: GL_TEXTURE0 gives 0 and GL_TEXTURE0 + 2 gives 2.
     */
    private static int unit;
    /**
     * The texture last bound on each unit, whatever the target; unbinding records 0.
     */
    private static final Map<Integer, Integer> units = new HashMap<>();
    /**
     * One copy of the unit bindings per draw call.
     */
    public static final List<Map<Integer, Integer>> draws = new ArrayList<>();
    public static final Map<String, float[]> uniforms = new HashMap<>();
    /**
     * Uniform names in first-seen order; a name's position is its location, the same for every
     * program.
     */
    private static final List<String> names = new ArrayList<>();
    public static final List<String> sources = new ArrayList<>();
    public static final List<Integer> attached = new ArrayList<>();
    public static final Map<List<Integer>, Integer> parameters = new HashMap<>();
    /** Per upload: the bound texture, the internal format (-1 for a sub-image) and the pixel format. */
    public static final List<List<Integer>> images = new ArrayList<>();

    /**
     * Clears the parent driver's state and then every list and map here, and puts the active unit
     * back to 0.
     */
    public static void reset() {
        GlDriverShadow.reset();
        unit = 0;
        units.clear();
        draws.clear();
        uniforms.clear();
        names.clear();
        sources.clear();
        attached.clear();
        parameters.clear();
        images.clear();
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        unit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        units.put(unit, texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Copied so that later binds leave the recorded draw unchanged.
        draws.add(new HashMap<>(units));
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        attached.add(texture);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        sources.add(source);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // A name already seen gets its old location, so the same uniform in two programs keeps
        // only the value set last.
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        uniforms.put(names.get(location), new float[]{x});
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        // Stored as a float, so 1 reads back as 1f.
        uniforms.put(names.get(location), new float[]{x});
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        // Keeps count vec4 values from offset: count 2 at offset 4 keeps v[4] up to v[11].
        uniforms.put(names.get(location), java.util.Arrays.copyOfRange(v, offset, offset + 4 * count));
    }

    @Implementation
    protected static void glTexParameteri(int target, int name, int value) {
        // Keyed by the texture bound on the active unit (0 if none) and the parameter name; the
        // target is ignored and the last value wins.
        parameters.put(List.of(units.getOrDefault(unit, 0), name), value);
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
        images.add(List.of(units.getOrDefault(unit, 0), internalFormat, format));
    }

    @Implementation
    protected static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Marks a sub-image with -1 where a full upload has its internal format.
        images.add(List.of(units.getOrDefault(unit, 0), -1, format));
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texSubImage2D(int target, int level, int x, int y, Bitmap bitmap, int format, int type) {
            // Forwards with the bitmap's size and no pixels, so a GLUtils sub-image shows up in
            // images as a -1 entry, like any other.
            glTexSubImage2D(target, level, x, y, bitmap.getWidth(), bitmap.getHeight(), format, type, null);
        }
    }
}
