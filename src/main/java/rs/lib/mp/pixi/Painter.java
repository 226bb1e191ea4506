/*
 * Holds a mutable float rectangle. TextureRegion uses it for pixel bounds, and SpriteTree makes
 * one per sprite symbol.
 */
package rs.lib.mp.pixi;

/** A rectangle: x, y, width, height; right and bottom are x + width and y + height. */
public class Painter {
    private float x;
    private float y;
    private float width;
    private float height;

    public Painter(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getLeft() {
        return x;
    }

    public float getTop() {
        return y;
    }

    /**
     * Computed on each call, so moving x or resizing follows: x 10 with width 30 gives 40.
     */
    public float getRight() {
        return x + width;
    }

    /**
     * Likewise, y 5 with height 20 gives 25.
     */
    public float getBottom() {
        return y + height;
    }
}
