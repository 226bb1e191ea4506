/*
 * Keeps a node's local position, scale, alpha, visibility and colour transform, and derives world
 * values from its parent's. A container's updateTransform updates the container first and its
 * children after, so each child multiplies by a parent matrix already current. render runs doInit
 * once before the first doRender. getStage and getRenderer walk the parent links up to the root.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.color.ColorTransformUtil;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Signal;
import rs.lib.mp.texture.GlRenderer;

/**
 * A node of the display list: position, scale, alpha and visibility relative to its parent.
 * updateTransform derives the world transform (a 4x4 column-major matrix) and the world
 * visibility from the parent's.
 */
public class DisplayObject implements Disposable {
    private final Signal<RsMotionEvent> onMotion = new Signal<>();
    /**
     * One array for the object's life, changed in place; getWorldTransform hands out this live
     * array.
     */
    private final float[] worldTransform = Matrices.Companion.createIdentity();
    private DisplayObjectContainer parent;
    private String name;
    private Object data;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean worldVisible = true;
    private boolean initialized;
    /**
     * The transform being edited. The one actually used for drawing is the snapshot below.
     */
    private float[] colorTransform;
    private float[] appliedColorTransform;

    public void updateTransform() {
        float[] m = worldTransform;
        // Clearing is needed because the last multiply left values in every cell. Only the scale
        // diagonal and the translation (12, 13) are set again.
        java.util.Arrays.fill(m, 0f);
        m[0] = scaleX;
        m[5] = scaleY;
        m[10] = 1f;
        m[12] = x;
        m[13] = y;
        m[15] = 1f;
        DisplayObjectContainer parent = this.parent;
        if (parent == null) {
            // A root's world visibility is just its own flag.
            worldVisible = visible;
            return;
        }
        // Example: a parent at x 10 with scale 2 and a child at x 5 give world x 2 × 5 + 10 = 20.
        Transforms.multiply(parent.getWorldTransform(), m);
        // A hidden ancestor hides the whole subtree, whatever the child's own flag says.
        worldVisible = visible && parent.isWorldVisible();
    }

    /** Draws what the object draws itself: doInit before the first time, then doRender. */
    public final void render(float[] transform) {
        // The flag is set before doInit, so a render reached from inside doInit does not run
        // doInit again.
        if (!initialized) {
            initialized = true;
            doInit();
        }
        doRender(transform);
    }

    protected void doInit() {
    }

    protected void doRender(float[] transform) {
    }

    /** The stage at the root of this object's tree; null while the tree is off stage. */
    public final Stage getStage() {
        DisplayObject root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        // A root that is not a Stage counts as off stage.
        return root instanceof Stage ? (Stage) root : null;
    }

    /** The renderer of this object's stage; null off stage. */
    public final GlRenderer getRenderer() {
        Stage stage = getStage();
        return stage == null ? null : (GlRenderer) stage.getEngine();
    }

    /** Leaves the parent; a container disposes its children as well. */
    @Override
    public void dispose() {
        if (parent != null) {
            // removeChild also clears this object's parent link.
            parent.removeChild(this);
        }
    }

    public final Signal<RsMotionEvent> getOnMotion() {
        return onMotion;
    }

    public final float[] getWorldTransform() {
        return worldTransform;
    }

    public final boolean isWorldVisible() {
        return worldVisible;
    }

    public final DisplayObjectContainer getParent() {
        return parent;
    }

    /**
     * Package-private, so only DisplayObjectContainer changes parent links, keeping them in step
     * with its children list.
     */
    final void setParent(DisplayObjectContainer parent) {
        this.parent = parent;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final float getX() {
        return x;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final float getY() {
        return y;
    }

    public final void setY(float y) {
        this.y = y;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public final float getAlpha() {
        return alpha;
    }

    public final void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** This object's colour transform to edit (see ColorTransformUtil), made on the first request. */
    public final float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = ColorTransformUtil.createIdentity();
        }
        return colorTransform;
    }

    /** Makes the requested colour transform the one the object is drawn with. */
    public final void applyColorTransform() {
        // A copy, so later edits through requestColorTransform do not show until
        // applyColorTransform runs again.
        appliedColorTransform = requestColorTransform().clone();
    }

    /** The colour transform the object is drawn with; null for its own colours. */
    public final float[] getColorTransform() {
        return appliedColorTransform;
    }

    /** Draws the object in one colour, 0xRRGGBB. */
    public final void setColor(int rgb) {
        // Edits and applies in one step; the earlier colour transform is overwritten.
        ColorTransformUtil.setColor(requestColorTransform(), rgb);
        applyColorTransform();
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
