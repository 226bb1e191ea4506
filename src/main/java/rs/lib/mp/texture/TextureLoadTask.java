/*
 * Base for tasks that load one GlTexture, fixed at construction; Factory creates such tasks.
 */
package rs.lib.mp.texture;

import rs.lib.mp.task.Task;

public abstract class TextureLoadTask extends rs.lib.mp.task.Task {

    public final GlTexture texture;

    protected TextureLoadTask(GlTexture texture) {
        super();

        this.texture = texture;
    }

    public abstract static class Factory {
        public abstract TextureLoadTask create();
    }
}
