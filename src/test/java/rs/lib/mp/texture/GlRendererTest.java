/*
 * Checks GlRenderer after start: its surface values, the one-shot draw callbacks against the
 * per-frame event, the frame buffer stack, and the timer that pauses frames. Each test gets a
 * fresh 800x600 renderer and releases it afterwards.
 */
package rs.lib.mp.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import rs.lib.mp.pixi.DisplayObject;

@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private final List<String> log = new ArrayList<>();

    @After
    public void release() {
        renderer.releaseResources();
    }

    @Test
    public void drawsFramesAfterSurfaceCreatedAndChanged() {
        assertEquals(2, renderer.getGlVersion());
        assertEquals(4096, renderer.getMaxTextureSize());
        assertEquals(600, renderer.getViewHeight());
        // Index 5 of the column-major 4x4 matrix is the y scale; -2/600 spreads 600 pixel rows
        // over the clip height of 2, with y pointing down.
        assertEquals(-2f / 600, renderer.getProjectionMatrix()[5], 0f);
        DisplayObject hidden = new DisplayObject();
        hidden.setVisible(false);
        renderer.getStage().addChild(new DisplayObject());
        renderer.getStage().addChild(hidden);
        renderer.beforeDrawCalls.add(() -> log.add("before"));
        renderer.afterDrawCalls.add(() -> log.add("after"));
        renderer.onFrameDrawn.add(value -> {
            log.add("frame");
        });
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        // The before and after calls run once, in the first frame only, while onFrameDrawn fires
        // on both frames.
        assertEquals(List.of("before", "after", "frame", "frame"), log);
        assertEquals(1, renderer.getRenderContextSize());
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        assertArrayEquals(new int[]{0, 0, 800, 600}, viewport);
    }

    @Test
    public void frameBufferStackRebindsThePreviousAndRefusesAnEmptyPop() {
        int[] bound = new int[1];
        // Pushing binds a frame buffer; popping rebinds the one below, 0 after the last one, and
        // popping an empty stack throws.
        renderer.pushFrameBuffer(5);
        renderer.pushFrameBuffer(7);
        renderer.popFrameBuffer();
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        assertEquals(5, bound[0]);
        renderer.popFrameBuffer();
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        assertEquals(0, bound[0]);
        assertThrows(IllegalStateException.class, renderer::popFrameBuffer);
    }

    @Test
    public void timerTickPausesFramesUntilTheTimerIsDisabled() {
        renderer.onPause.add(value -> {
            log.add("pause");
        });
        renderer.setTimerEnabled(true);
        renderer.onDrawFrame(null);
        // After two seconds of looper time with the timer on, onPause has fired and the next frame
        // skips its before-draw calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        renderer.beforeDrawCalls.add(() -> log.add("before"));
        renderer.onDrawFrame(null);
        assertEquals(List.of("pause"), log);
        // Turning the timer off lets the next frame run the waiting before-draw call.
        renderer.setTimerEnabled(false);
        renderer.onDrawFrame(null);
        assertEquals(List.of("pause", "before"), log);
    }
}
