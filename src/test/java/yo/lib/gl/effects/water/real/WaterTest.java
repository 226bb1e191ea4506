/*
 * Checks GeometricWaves and InteractiveRipple by the GL calls that GlRecorder records: which
 * textures each draw binds, which texture is attached as the render target, and the uniforms and
 * shader sources that are set. Each test first resets the recorder and makes a fresh 1x1 frame
 * buffer, left unbound, and releases the renderer's resources afterwards.
 */
package yo.lib.gl.effects.water.real;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.LibraryExample;
import gl.texture.FrameBuffer;
import gl.texture.GlRecorder;
import gl.texture.Matrix2;
import gl.texture.Texture;
import gl.texture.TextureCache;
import gl.texture.Vector2;
import kotlin.Pair;
import rs.lib.mp.display.TouchEvent;
import rs.lib.mp.display.TouchPoint;
import rs.lib.mp.texture.GlRenderer;

/** The wave frames' blend and the ripple's touches and steps, on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class WaterTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private FrameBuffer fbo;
    /** Eye at height 0, rays of depth 1, no turn: a touch at (x, y) lands at (2.5 - 3x, 6y - 3) before wrapping. */
    private final WaterLayer water = new WaterLayer(new float[]{1f, 1f, 1f}, new float[]{0f}, new float[]{1f}, new Matrix2(0f));

    @Before
    public void start() {
        GlRecorder.reset();
        fbo = new FrameBuffer(renderer, 1, 1);
        fbo.unbind();
        water.getRot().setCurrent(new Vector2(1f, 0f));
        water.getRot().setPrevious(new Vector2(0f, 1f));
    }

    @After
    public void release() {
        renderer.releaseResources();
    }

    /**
     * Looks up the cached texture loaded from folder/anim<i>.png and returns its GL id; a frame
     * that was never loaded fails the test.
     */
    private static int frame(String folder, int i) {
        for (Pair<Texture, Integer> entry : (List<Pair<Texture, Integer>>) TextureCache.getTextures()) {
            if (entry.getFirst().getFilePath().equals(folder + "/anim" + i + ".png")) {
                return entry.getFirst().getTextureId();
            }
        }
        throw new AssertionError("no frame " + i);
    }

    private static void assertBlend(String folder, int first, int second, float weight) {
        // Only the last draw is checked; each recorded draw maps a texture unit to the texture id
        // bound there.
        Map<Integer, Integer> units = GlRecorder.draws.get(GlRecorder.draws.size() - 1);
        assertEquals(frame(folder, first), (int) units.get(0));
        assertEquals(frame(folder, second), (int) units.get(1));
        assertEquals(weight, GlRecorder.uniforms.get("geo_frame_time")[0], 1e-4f);
    }

    @Test
    public void geometricWavesBlendTheTwoFramesAroundTheTime() throws IOException {
        String folder = LibraryExample.writeWaveFrames();
        GeometricWaves waves = new GeometricWaves();
        waves.init(renderer, fbo);
        waves.loadAnimationData(folder);
        waves.recompileShaders(Set.of("A"));
        // A time of 0.26 gives frame 0.26 * 128 = 33.28, so frames 33 and 34 are bound with a
        // blend weight of 0.28.
        waves.update(new float[]{1f, 1f, 1f, 1f}, 0.26f, new Matrix2(0f));
        assertBlend(folder, 33, 34, 0.28f);
        // The blend is drawn into the waves' data texture, which is the first attachment recorded.
        assertEquals(waves.getDataTexture().getTextureId(), (int) GlRecorder.attached.get(0));
        // frame 63.5 blends the last frame with the first
        waves.update(new float[]{1f, 1f, 1f, 1f}, 63.5f / 128, new Matrix2(0f));
        assertBlend(folder, 63, 0, 0.5f);
        // Recompiling with another define set replaces the shader, so the cache still holds only
        // one.
        waves.recompileShaders(Set.of("B"));
        assertEquals(1, TextureCache.getShaders().size());
        assertTrue(GlRecorder.sources.get(2).contains("#define B\n"));
        waves.dispose();
        assertTrue(TextureCache.getTextures().isEmpty());
        assertTrue(TextureCache.getShaders().isEmpty());
    }

    @Test
    public void rippleWrapsTouchesAndPingPongsItsBuffers() {
        InteractiveRipple ripple = new InteractiveRipple();
        ripple.init(renderer, fbo, 64, false, "A");
        // (0.25, 0.75) lands at (1.75, 1.5), wrapped to (0.75, 0.5); (0.75, 0.5) at (0.25, 0)
        ripple.onTouch(water, new TouchEvent(0), new TouchPoint(0.25f, 0.75f));
        ripple.onTouch(water, new TouchEvent(2), new TouchPoint(0.75f, 0.5f));
        ripple.update(1 / 60f, 0f);
        // The touch uniform holds two points: the later touch, (0.25, 0), comes first and the
        // earlier one, (0.75, 0.5), after it.
        assertArrayEquals(new float[]{0.25f, 0f, 0.75f, 0.5f}, GlRecorder.uniforms.get("touch"), 1e-5f);
        // is_init is 1 on this first step; the second step below sets it to 0.
        assertEquals(1f, GlRecorder.uniforms.get("is_init")[0], 0f);
        // The first draw reads the ripple state through unit 0 while a different texture is
        // attached for writing, so one step never reads and writes the same buffer.
        int read = GlRecorder.draws.get(0).get(0);
        int written = GlRecorder.attached.get(0);
        assertNotEquals(read, written);
        // the normals come from the state just written
        assertEquals(written, (int) GlRecorder.draws.get(1).get(1));
        assertEquals(ripple.getNormalTexture().getTextureId(), (int) GlRecorder.attached.get(1));

        ripple.update(1 / 60f, 0f);
        // The next step swaps the two buffers: it reads what was just written, writes into the one
        // read before, and the normals follow the new state.
        assertEquals(written, (int) GlRecorder.draws.get(2).get(0));
        assertEquals(read, (int) GlRecorder.attached.get(2));
        assertEquals(read, (int) GlRecorder.draws.get(3).get(1));
        // a touch reaches one step only
        assertArrayEquals(new float[]{-1f, -1f, -1f, -1f}, GlRecorder.uniforms.get("touch"), 0f);
        assertEquals(0f, GlRecorder.uniforms.get("is_init")[0], 0f);
        ripple.dispose();
    }

    @Test
    public void clampedRipplePinsTouchesToTheEdge() {
        InteractiveRipple ripple = new InteractiveRipple();
        ripple.init(renderer, fbo, 64, true, "A");
        ripple.onTouch(water, new TouchEvent(0), new TouchPoint(0.25f, 0.75f));
        ripple.update(1 / 60f, 0f);
        // With clamping on, the single touch that lands at (1.75, 1.5) is pinned to (1, 1) instead
        // of wrapping to (0.75, 0.5), and all four slots of the uniform hold 1.
        assertArrayEquals(new float[]{1f, 1f, 1f, 1f}, GlRecorder.uniforms.get("touch"), 0f);
        ripple.dispose();
    }
}
