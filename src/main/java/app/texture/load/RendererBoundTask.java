/*
 * A task group that keeps a renderer and one disposable child, disposing the child before the
 * group's own teardown.
 */
package app.texture.load;

import rs.lib.mp.pixi.Disposable;
import rs.lib.mp.pixi.Engine;
import rs.lib.mp.task.TaskGroup;

public class RendererBoundTask extends TaskGroup {
    public Disposable child;
    protected Engine renderer;

    public RendererBoundTask(Engine renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void doDispose() {
        Disposable child = this.child;
        if (child != null) {
            child.dispose();
        }
        // Cleared so a later dispose does not reach the child again.
        this.child = null;
        super.doDispose();
    }
}
