/*
 * Checks the GL helpers against the recording driver. Textures and shaders are shared through the
 * TextureCache companion, which hands out the same object for the same key and counts references
 * until the last release. Frame buffers are checked through the viewport and binding they leave on
 * the driver. Blank, buffer and float textures are checked through their memory sizes and upload
 * formats, and shaders through the sources they compile. Each test starts from a cleared recorder
 * and one drawn frame.
 */
package gl.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import example.LibraryExample;
import rs.lib.mp.Logger;
import rs.lib.mp.texture.GlRenderer;

/** Textures, the texture and shader cache, frame buffers and shaders on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class GlHelpersTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own 800x600 renderer,
     * freed again in release(). The cache in the field below is the one static companion, shared
     * by all tests.
     */
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private final Context context = RuntimeEnvironment.getApplication();
    private final TextureCache.TextureCacheCompanion cache = TextureCache.companion;

    @Before
    public void drawAFrame() {
        // The recorder's lists are static and outlive a test, so they are emptied before this
        // test's first frame is drawn.
        GlRecorder.reset();
        renderer.onDrawFrame(null);
    }

    @After
    public void release() {
        renderer.releaseResources();
    }

    @Test
    public void helpersLoadShareAndDrawOffscreen() throws IOException {
        String path = LibraryExample.writePng(File.createTempFile("tex", ".png"), 3, 2);
        Texture texture = cache.acquireTexture(context, path, 0);
        // The same path gives back the cached texture even with another last argument; the dump
        // below reports it as count:2.
        assertSame(texture, cache.acquireTexture(context, path, 8));
        assertEquals(3, texture.getWidth());
        assertTrue(GLES20.glIsTexture(texture.getTextureId()));
        Texture asset = cache.acquireTexture(context, "assets://example/colour.png", 8);
        assertEquals(8, asset.getHeight());
        // 8x8 RGBA with mipmaps: 64 + 16 + 4 + 1 pixels
        assertEquals(85 * 4, asset.getMemorySize());

        // Macros are compared as a set, so {"A", "B 2"} and {"B 2", "A"} share one shader, while
        // {"A"} builds a second one; that gives the two shaders in the dump.
        Shader shader = cache.acquireShader(context, renderer, "water/shaders/geo_waves.glsl", Set.of("A", "B 2"));
        assertSame(shader, cache.acquireShader(context, renderer, "water/shaders/geo_waves.glsl", Set.of("B 2", "A")));
        Shader other = cache.acquireShader(context, renderer, "water/shaders/geo_waves.glsl", Set.of("A"));
        assertNotSame(shader, other);
        // The first recorded source is the vertex stage; the second, the same shader's fragment
        // stage, also carries each macro as a #define line.
        assertTrue(GlRecorder.sources.get(0).startsWith("#define VERTEX\n"));
        assertTrue(GlRecorder.sources.get(1).contains("#define B 2\n"));
        cache.dumpStats();
        assertTrue(Logger.getLog().contains("Textures (2)"));
        assertTrue(Logger.getLog().contains("\"" + path + "\" 3x2x4 count:2"));
        assertTrue(Logger.getLog().contains("Shaders (2)"));

        // Two acquires need two releases: the first returns false and keeps the GL texture, and
        // only the last returns true and deletes it.
        assertFalse(cache.releaseTexture(texture));
        assertTrue(cache.releaseTexture(texture));
        assertFalse(GLES20.glIsTexture(texture.getTextureId()));
        assertFalse(cache.releaseShader(shader));
        assertTrue(cache.releaseShader(shader));
        assertTrue(cache.releaseTexture(asset));
        assertTrue(cache.releaseShader(other));
        assertTrue(TextureCache.getShaders().isEmpty());

        // bind(false) narrows the viewport to the buffer's 3x2, and unbind restores the renderer's
        // 800x600 viewport and frame buffer binding 0.
        FrameBuffer frameBuffer = new FrameBuffer(renderer, 3, 2);
        frameBuffer.unbind();
        frameBuffer.bind(false);
        frameBuffer.attachTexture(0, texture, true);
        assertArrayEquals(new int[]{0, 0, 3, 2}, viewport());
        frameBuffer.unbind();
        assertArrayEquals(new int[]{0, 0, 800, 600}, viewport());
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        assertEquals(0, bound[0]);
        assertEquals(1, GlRecorder.attached.size());
    }

    /**
     * Reads the driver's current viewport as x, y, width and height.
     */
    private static int[] viewport() {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        return viewport;
    }

    /**
     * Below the full image, the mipmap levels hold 43691 pixels (32768 + 8192 + 2048 + 512 + 128 +
     * 32 + 8 + 2 + 1), which adds 174764 bytes to the 240000.
     */
    @Test
    public void blankAndBufferTexturesAndTheirMemory() {
        // 300x200 RGBA with mipmaps: 240000 bytes plus 256x128 down to 1x1
        assertEquals(414764, new Texture(context, 300, 200, 4, 8, 0).getMemorySize());
        // A one-component 3x2 buffer texture counts just its 6 bytes, with no mipmap levels; five
        // components are rejected.
        assertEquals(6, new Texture(context, 3, 2, 1, ByteBuffer.allocate(6), 0).getMemorySize());
        assertThrows(IllegalArgumentException.class, () -> new Texture(context, 3, 2, 5, ByteBuffer.allocate(6), 0));
        // float storage is uploaded with the plain format of its components
        new Texture(context, 2, 2, 4, 0, 1);
        new Texture(context, 2, 2, 1, 0, 2);
        // Each images entry is (texture, internal format, pixel format), so subList(1, 3) takes
        // the two formats of the last two uploads.
        int n = GlRecorder.images.size();
        assertEquals(List.of(GLES30.GL_RGBA16F, GLES20.GL_RGBA), GlRecorder.images.get(n - 2).subList(1, 3));
        assertEquals(List.of(GLES30.GL_R32F, GLES30.GL_RED), GlRecorder.images.get(n - 1).subList(1, 3));
        // A missing file gives texture id 0 and a log line rather than an exception.
        assertEquals(0, new Texture(context, "/missing.png", 0).getTextureId());
        assertTrue(Logger.getLog().contains("Texture file missing"));
    }

    @Test
    public void frameBufferKeepsWithinTheMaximumSizeAndAttachesOnlyItsSize() {
        // The width of 5000 is clamped to the renderer's maximum texture size of 4096, while a
        // height of 100 is kept.
        FrameBuffer frameBuffer = new FrameBuffer(renderer, 64, 64);
        frameBuffer.resize(5000, 100);
        frameBuffer.bind(false);
        assertArrayEquals(new int[]{0, 0, 4096, 100}, viewport());
        // A 64x64 texture does not match the 4096x100 buffer, so nothing is attached.
        frameBuffer.attachTexture(0, new Texture(context, 64, 64, 4, 0, 0), true);
        assertTrue(GlRecorder.attached.isEmpty());
        frameBuffer.unbind();
    }

    @Test
    public void shaderBuildsAgainWithOtherMacrosAndSetsItsUnits() {
        // Building compiles two sources, and setMacros compiles two more; index 3 is the new
        // fragment source, which has only C.
        Shader shader = new Shader(context, renderer, "water/shaders/interactive_normals.glsl", Set.of("A"));
        shader.setMacros(Set.of("C"));
        assertEquals(4, GlRecorder.sources.size());
        assertTrue(GlRecorder.sources.get(3).startsWith("#define FRAGMENT\n#define C\n"));
        // the normal shader reads unit 1
        assertEquals(1f, GlRecorder.uniforms.get("unit1")[0], 0);
        shader.dispose();
    }
}
