/*
 * Extends a display object with an ordered children list. Adding a child moves it out of its old
 * parent and sets its parent link; removal clears it. Transform updates and disposal go down the
 * tree, the container before its children for transforms and the children before the container for
 * disposal.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;

/** A display object that holds others; children are drawn in order, the last on top. */
public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    /**
     * The live list: adding to it directly leaves the child's parent link unset, so go through
     * addChild.
     */
    public final ArrayList<DisplayObject> getChildren() {
        return children;
    }

    public final void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** A child that has a parent leaves it first. */
    public final void addChildAt(DisplayObject child, int index) {
        DisplayObjectContainer parent = child.getParent();
        if (parent != null) {
            parent.removeChild(child);
        }
        // An index past the end appends. Re-adding within one parent counts after the removal: [a,
        // b, c] with addChildAt(a, 2) gives [b, c, a].
        children.add(Math.min(index, children.size()), child);
        child.setParent(this);
    }

    public final void removeChild(DisplayObject child) {
        // A non-child is ignored, so its parent link stays as it was.
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    public final DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            // name must not be null; the first child with that name wins.
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void updateTransform() {
        super.updateTransform();
        for (DisplayObject child : children) {
            child.updateTransform();
        }
    }

    @Override
    public void dispose() {
        // Copied because each child's dispose removes it from children while the loop runs.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        super.dispose();
    }
}
