/*
 * Root container that remembers its engine and a pixel size, which stays 0 by 0 until setSize is
 * called.
 */
package rs.lib.mp.display;

import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Engine;

/** The root of an engine's display list, sized to the view. */
public class Stage extends DisplayObjectContainer {
    private final Engine engine;
    private int width;
    private int height;

    public Stage(Engine engine) {
        this.engine = engine;
    }

    public final Engine getEngine() {
        return engine;
    }

    /**
     * Stores the size only; the children are not told of the change here.
     */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
