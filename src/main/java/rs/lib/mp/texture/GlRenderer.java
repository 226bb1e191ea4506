/*
 * Drives a Stage through the GLSurfaceView renderer callbacks. onSurfaceCreated creates the thread
 * controller and stage on first use, reads GL limits and sets needsInit. The following
 * onSurfaceChanged then drops textures, rebuilds the RenderContext and fires onContextDropped and
 * onContextCreated before sizing the view and stage. onDrawFrame runs the queued beforeDrawCalls,
 * renders the stage through renderStage (which sleeps to hold frameRate and counts fps), then runs
 * afterDrawCalls and fires the frame signals. When frameTimer ticks it sets paused, and from then
 * on onDrawFrame only dispatches onPause until setPaused(false) or setTimerEnabled(false). A stack
 * of framebuffers tracks which one is bound.
 */
package rs.lib.mp.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.core.stage.PixiStage;
import app.core.stage.RenderContext;
import app.core.thread.ThreadController;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.pixi.BaseTexture;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrices;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.display.Stage;
import rs.lib.mp.pixi.TextureSource;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.texture.cache.TextureCache;
import rs.lib.mp.time.DelayTimer;

public abstract class GlRenderer extends rs.lib.mp.pixi.Engine implements android.opengl.GLSurfaceView.Renderer {

    public static final Companion companion = new Companion();

    private GLSurfaceView surfaceView;

    /**
     * 2 or 3, decided from the GL_VERSION string in onSurfaceCreated.
     */
    private int glVersion;

    /**
     * Stays 1 until onSurfaceCreated reads the device limit.
     */
    private int maxAnisotropy;

    private int maxTextureSize;

    private int viewWidth;

    private int viewHeight;

    private boolean ready;

    /**
     * Non-null on a later onSurfaceCreated, which is taken as a lost context and reported.
     */
    public GL10 gl;
    private TextureManager textureManager;
    private RenderContext renderContext;
    private int frameRate;
    /**
     * Starts at 0, so renderStage does not sleep until setFrameRate gets a value other than the
     * current frameRate, which starts at 50.
     */
    private long frameIntervalMillis;
    private int fps;
    private int frameCount;
    /**
     * Milliseconds summed since fps was last sampled.
     */
    private int fpsAccumulator;
    private long lastFrameTime;

    private boolean timerEnabled;

    private DelayTimer frameTimer;

    private boolean paused;

    public Stage stage;

    /**
     * Column-major 4x4 matrix filled by setViewSize.
     */
    private float[] projectionMatrix;

    /**
     * Set by onSurfaceCreated so that the next onSurfaceChanged rebuilds context-bound state, not
     * just the size.
     */
    private boolean needsInit;

    public float[] matrix;

    private long lastTickTime;

    public Signal<Object> onContextCreated;

    public Signal<Object> onContextDropped;

    public Signal<Object> onPause;

    public Signal<Object> onFrameDrawn;

    private Signal<Object> onResize;

    /**
     * Runnables run once on the GL thread at the next onDrawFrame and then removed.
     */
    public ArrayList<Runnable> beforeDrawCalls;

    public ArrayList<Runnable> afterDrawCalls;

    /**
     * Framebuffer names in bind order; the last one is the one currently bound.
     */
    private final ArrayList<Integer> frameBufferStack;

    private TextureCache textureCache;

    /**
     * The frameTimer tick pauses drawing.
     */
    private final EventListener<rs.lib.mp.event.Event> timerListener = new EventListener<rs.lib.mp.event.Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            setPaused(true);
        }
    };

    public Painter painter;

    /**
     * Created lazily so that getters used before the surface is ready still have a context.
     */
    private RenderContext ensureRenderContext() {
        RenderContext context = this.renderContext;
        if (context == null) {
            context = new RenderContext(this);
            this.renderContext = context;
        }
        return context;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final void releaseTextures() {
        textureManager.invalidateTextures();
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Disabling also unpauses and stops the timer, so a tick that already paused drawing does not
     * leave it paused.
     */
    public final void setTimerEnabled(boolean value) {
        if (!value) {
            paused = false;
            frameTimer.stop();
        }
        timerEnabled = value;
    }

    /**
     * Binds every texture that the manager lists as unbound. Each one must not have a GL name yet.
     */
    public final void unloadTextures() {
        ArrayList<BaseTexture> unbindTextures = textureManager.getUnbindTextures();
        int textureCount = unbindTextures.size();
        for (int i = 0; i < textureCount; i++) {
            BaseTexture baseTexture = unbindTextures.get(i);
            if (baseTexture.getGlTextureName() != -1) {
                throw new RuntimeException("baseTexture.glTextureName != -1");
            }
            // A bound texture leaves the list, so the index steps back
            if (textureManager.bindTexture((GlTexture) baseTexture, baseTexture.getFiltering(), 0)) {
                textureCount--;
                i--;
            }
        }
    }

    /**
     * Rebinds the framebuffer below the popped one, or 0, the default framebuffer, when the stack
     * becomes empty. For example, push 5, push 7, then pop binds 5, and a second pop binds 0.
     */
    public final void popFrameBuffer() {
        if (frameBufferStack.isEmpty()) {
            throw new IllegalStateException("Frame-buffer-stack is empty, unable to pop");
        }
        frameBufferStack.remove(frameBufferStack.size() - 1);
        int nextFrameBuffer = 0;
        if (frameBufferStack.size() != 0) {
            nextFrameBuffer = frameBufferStack.get(frameBufferStack.size() - 1);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, nextFrameBuffer);
    }

    /**
     * Binds before recording, so the top of the stack always matches the GL binding.
     */
    public final void pushFrameBuffer(int frameBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        frameBufferStack.add(frameBuffer);
    }

    /**
     * Deletes queued textures before the transforms and the render, and sets the viewport each
     * frame because other code may change it, for example while a framebuffer is pushed. The
     * throttle runs after the render, so the sleep pads out the frame that was just drawn.
     */
    public final void renderStage(Stage stage) {
        textureManager.deleteQueuedTextures();
        stage.updateTransform();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        RenderContext rc = ensureRenderContext();
        rc.render();
        long currentTime = System.currentTimeMillis();
        // The first frame only records its time and is not counted.
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTime;
        } else {
            long delta = currentTime - lastFrameTime;
            // A clock that steps back counts as zero elapsed time.
            if (delta < 0) {
                delta = 0;
            }
            // Throttle to the configured frame rate
            if (delta < frameIntervalMillis) {
                // At frameRate 50 the interval is 20 ms; a 12 ms frame sleeps 8 ms, and delta is
                // measured again after the sleep.
                try {
                    Thread.sleep(frameIntervalMillis - delta);
                    currentTime = System.currentTimeMillis();
                    delta = currentTime - lastFrameTime;
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, delta keeps its value from before the sleep.
                    e.printStackTrace();
                }
            }
            lastFrameTime = currentTime;
            fpsAccumulator += delta;
            // fps is the number of frames counted in the last window of at least one second.
            if (fpsAccumulator >= 1000) {
                fps = frameCount;
                frameCount = 0;
                fpsAccumulator = 0;
            }
            frameCount++;
        }
        // Lets the thread controller run its per-frame work after rendering and throttling.
        getThreadController().afterFrame();
    }

    /**
     * Flushes even when the object is hidden, so batched drawing still goes out.
     */
    public final void renderDisplayObject(DisplayObjectContainer dob) {
        RenderContext c = ensureRenderContext();
        if (dob.isWorldVisible()) {
            c.renderDisplayObject(dob);
        }
        c.flush();
    }

    /**
     * At width 800, x = 0 maps to -1 and x = 800 maps to 1; at height 600, y = 0 maps to 1 and y =
     * 600 maps to -1. Indices 12 and 13 are the translation in column-major order. Unchanged sizes
     * return early, so onResize fires only on a real change.
     */
    public final void setViewSize(int w, int h) {
        if (viewWidth == w && viewHeight == h) return;
        viewWidth = w;
        viewHeight = h;
        // Orthographic projection: pixels to clip space, y pointing down
        float[] matrix = projectionMatrix;
        matrix[0] = 2f / (float) viewWidth;
        matrix[5] = -2f / (float) viewHeight;
        matrix[12] = -1f;
        matrix[13] = 1f;
        onResize.dispatch(null);
    }

    public GlRenderer(String name, GLSurfaceView glSurfaceView) {
        super(name);
        this.maxAnisotropy = 1;
        this.glVersion = 2;
        onContextCreated = new Signal<Object>();
        onContextDropped = new Signal<Object>();
        onPause = new Signal<Object>();
        onFrameDrawn = new Signal<Object>();
        onResize = new Signal<Object>();
        textureManager = new TextureManager(this);
        beforeDrawCalls = new ArrayList<Runnable>();
        afterDrawCalls = new ArrayList<Runnable>();
        projectionMatrix = Matrices.Companion.createIdentity();
        frameRate = 50;
        needsInit = true;
        // When it ticks it sets paused through timerListener.
        frameTimer = new DelayTimer(2000L, 1);
        lastTickTime = -1L;
        frameBufferStack = new ArrayList<Integer>();
        surfaceView = glSurfaceView;
        frameTimer.onTick.add(timerListener);
    }

    public final void setTextureCache(TextureCache value) {
        this.textureCache = value;
    }

    /**
     * The interval is truncated to whole milliseconds: 60 gives 16 ms.
     */
    public final void setFrameRate(int value) {
        if (this.frameRate == value) return;
        this.frameRate = value;
        frameIntervalMillis = (long) (1000.0f / (float) value);
    }

    public final void setProjectionMatrix(float[] value) {
        this.projectionMatrix = value;
    }

    public final void setPaused(boolean value) {
        this.paused = value;
    }

    public final void setReady() {
        ready = true;
    }

    @Override
    public Stage getStage() {
        Stage stage = this.stage;
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            return stage;
        }
    }

    @Override
    public TextureSource getTextureManagerBase() {
        return textureManager;
    }

    @Override
    public boolean isRenderWhenDirty() {
        return surfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    }

    /**
     * Compares the renderer's thread controller with the one on the calling thread.
     */
    public void assertGlThread(String from) {
        if (getThreadController() != rs.lib.mp.Platform.getCurrentThreadController()) {
            throw new RuntimeException(from + " Wrong GL thread. Current:" + Thread.currentThread());
        }
    }

    /**
     * Marks the renderer disposed first, then unhooks the timer, disposes the stage and render
     * context, and clears the textures.
     */
    public final void releaseResources() {
        setDisposed(true);
        frameTimer.onTick.remove(timerListener);
        Stage stage = this.stage;
        if (stage != null) {
            stage.dispose();
            this.stage = null;
        }
        RenderContext c = this.renderContext;
        if (c != null) {
            c.dispose();
            this.renderContext = null;
        }
        textureManager.clear();
        // Only a thread controller this renderer created in onSurfaceCreated is disposed here.
        if (isThreadOwner()) {
            getThreadController().dispose();
        }
    }

    public final void clearReady() {
        ready = false;
    }

    public final double getTextureMemory() {
        return textureManager.getTextureMemory();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Once the thread controller is disposed, frames are skipped entirely.
        if (getThreadController().isDisposed()) return;

        Stage stage = this.stage;
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }

        // The timer is restarted whenever it is enabled, not paused and not running.
        if (timerEnabled && !paused && !frameTimer.isRunning()) {
            frameTimer.reset();
            frameTimer.start();
        }
        if (paused) {
            onPause.dispatch(null);
            return;
        }

        // Only the calls present at the start are run and removed; calls added while they run wait
        // for the next frame.
        int count = beforeDrawCalls.size();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                beforeDrawCalls.get(i).run();
            }
            beforeDrawCalls.subList(0, count).clear();
        }
        renderStage(stage);
        count = afterDrawCalls.size();
        if (count != 0) {
            for (int i = 0; i < count; i++) {
                afterDrawCalls.get(i).run();
            }
            afterDrawCalls.subList(0, count).clear();
        }

        onFrameDrawn.dispatch(null);
        // getOnFrameRendered fires only when the view renders on request.
        if (isRenderWhenDirty()) getOnFrameRendered().dispatch(null);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Stage stage = this.stage;
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // First change after a new surface: textures are dropped and onContextDropped fires before
        // the new RenderContext exists, and onContextCreated fires after setViewSize, so its
        // listeners see the new size.
        if (needsInit) {
            needsInit = false;
            releaseTextures();
            onContextDropped.dispatch(new rs.lib.mp.event.Event("dropped"));
            RenderContext c = this.renderContext;
            if (c != null) {
                c.dispose();
            }
            this.renderContext = new RenderContext(this);
            setViewSize(width, height);
            onContextCreated.dispatch(new rs.lib.mp.event.Event("created"));
            stage.setSize(width, height);
        } else {
            setViewSize(width, height);
            stage.setSize(width, height);
        }
    }

    /**
     * Supplies the thread controller that this renderer then owns.
     */
    protected abstract ThreadController createStage();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (this.gl != null) {
            ErrorReporter.Companion.report(new IllegalStateException("glContext lost"));
        }

        this.gl = gl;
        // The thread controller and stage are created only once and kept across surface
        // recreations.
        if (!isThreadOwner()) {
            setThreadController(createStage());
            setThreadOwner(true);
        }
        if (this.stage == null) {
            this.stage = new PixiStage(this);
        }

        needsInit = true;

        float[] buffer = new float[1];
        int[] intBuffer = new int[1];
        GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, buffer, 0);
        maxAnisotropy = (int) buffer[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, intBuffer, 0);
        maxTextureSize = intBuffer[0];
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // For example, "OpenGL ES 3.2" gives 3, and any string containing "2.0" gives 2.
        glVersion = version.contains("2.0") ? 2 : 3;
    }

    public final int getBufferCount() {
        return ensureRenderContext().getBufferCount();
    }

    public final GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public final int getGlVersion() {
        return glVersion;
    }

    public final int getViewHeight() {
        return viewHeight;
    }

    public final int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public final int getMaxTextureSize() {
        return maxTextureSize;
    }

    public final int getFps() {
        return fps;
    }

    public final Signal<Object> getOnResize() {
        return onResize;
    }

    public final float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    public final TextureManager getTextureManager() {
        return textureManager;
    }

    public final int getRenderContextSize() {
        return ensureRenderContext().getSize();
    }

    public static final class Companion {

        private Companion() {
        }

    }
}
