/*
 * Draws one frame of a GlRenderer's display list in two walks over the visible tree. First each
 * visible object renders itself with its world transform. Then leaf objects are gathered and drawn
 * with glDrawArrays whenever the buffer fills, and once more at the end. Containers are only
 * descended, never buffered. render resets the counters, so getBufferCount and getSize describe
 * the latest frame.
 */
package app.core.stage;

import android.opengl.GLES20;

import java.util.ArrayList;

import rs.lib.mp.display.Stage;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.texture.GlRenderer;

/**
 * Walks a renderer's display list and draws what is visible, gathering the objects in a buffer
 * of up to BUFFER_CAPACITY quads; flush draws the buffer with one call.
 */
public final class RenderContext {
    /**
     * At 256 objects the buffer is drawn mid-walk, so a frame of 600 leaves makes three draw
     * calls: 256, 256 and 88.
     */
    private static final int BUFFER_CAPACITY = 256;
    private final GlRenderer renderer;
    private final ArrayList<DisplayObject> buffer = new ArrayList<>();
    /** The buffers drawn and the objects in them, since the last render started. */
    private int bufferCount;
    private int size;
    private boolean disposed;

    public RenderContext(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public void render() {
        bufferCount = 0;
        size = 0;
        Stage stage = renderer.getStage();
        // An invisible stage skips both walks, so the final flush draws only what was already
        // buffered.
        if (stage.isWorldVisible()) {
            renderSelfDrawn(stage);
            renderDisplayObject(stage);
        }
        // Draws the leaves left over after the last full buffer.
        flush();
    }

    /**
     * Lets each visible object draw what it draws itself, offscreen passes among them, before the
     * quads are gathered.
     */
    private void renderSelfDrawn(DisplayObjectContainer container) {
        for (DisplayObject child : container.getChildren()) {
            if (child.isWorldVisible()) {
                child.render(child.getWorldTransform());
                if (child instanceof DisplayObjectContainer) {
                    renderSelfDrawn((DisplayObjectContainer) child);
                }
            }
        }
    }

    public void renderDisplayObject(DisplayObjectContainer container) {
        // Only the gathering walk checks disposal, so render on a disposed context still runs the
        // self-drawing walk before failing here.
        if (disposed) {
            throw new IllegalStateException("RenderContext is disposed");
        }
        for (DisplayObject child : container.getChildren()) {
            if (!child.isWorldVisible()) {
                continue;
            }
            if (child instanceof DisplayObjectContainer) {
                renderDisplayObject((DisplayObjectContainer) child);
                continue;
            }
            buffer.add(child);
            if (buffer.size() == BUFFER_CAPACITY) {
                flush();
            }
        }
    }

    public void flush() {
        // An empty buffer issues no draw call and adds nothing to the counters. Otherwise each
        // object draws six vertices, so a full buffer of 256 draws 1536.
        if (buffer.isEmpty()) {
            return;
        }
        // Two triangles a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.size() * 6);
        bufferCount++;
        size += buffer.size();
        buffer.clear();
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public int getSize() {
        return size;
    }

    public void dispose() {
        // Objects still buffered are dropped without being drawn.
        disposed = true;
        buffer.clear();
    }
}
