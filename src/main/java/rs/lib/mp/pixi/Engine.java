/*
 * Gives subclasses the stage, the texture source and the render-on-request mode to supply. It also
 * holds state set from outside: a name, a bitmap loader of its own, a frame-rendered signal, the
 * thread controller, whether it owns that controller, and a disposed flag. None of these setters
 * act beyond storing the value.
 */
package rs.lib.mp.pixi;

import app.core.thread.ThreadController;
import rs.lib.mp.android.bitmap.BitmapLoader;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Signal;

/**
 * What the display list and the textures need of a renderer: its stage, its texture source and
 * the controller of the thread it draws on.
 */
public abstract class Engine {
    private final String name;
    /**
     * Dispatched for each drawn frame when isRenderWhenDirty is true.
     */
    private final Signal<Object> onFrameRendered = new Signal<>();
    private final BitmapLoader bitmapLoader = new BitmapLoader();
    /**
     * Null until setThreadController is called.
     */
    private ThreadController threadController;
    /** True when this engine made its thread controller and disposes it on release. */
    private boolean threadOwner;
    /**
     * Only a flag; setDisposed releases nothing itself.
     */
    private boolean disposed;

    public Engine(String name) {
        this.name = name;
    }

    public abstract Stage getStage();

    public abstract TextureSource getTextureManagerBase();

    /** True when frames are drawn only on request; each drawn frame then fires onFrameRendered. */
    public abstract boolean isRenderWhenDirty();

    public final String getName() {
        return name;
    }

    public final ThreadController getThreadController() {
        return threadController;
    }

    public final void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public final boolean isThreadOwner() {
        return threadOwner;
    }

    public final void setThreadOwner(boolean threadOwner) {
        this.threadOwner = threadOwner;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    public final Signal<Object> getOnFrameRendered() {
        return onFrameRendered;
    }

    public final BitmapLoader getBitmapLoader() {
        return bitmapLoader;
    }
}
