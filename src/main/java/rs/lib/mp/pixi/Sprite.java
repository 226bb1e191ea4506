/*
 * Holds a texture region and a size drawn times the scale. The constructor copies the region's
 * bounds size, and setSize replaces it.
 */
package rs.lib.mp.pixi;

/**
 * A display object drawn from a texture region. Its size starts as the region's and is drawn
 * times the scale; a sprite without a texture has size 0.
 */
public class Sprite extends DisplayObject {
    private final TextureRegion texture;
    private float width;
    private float height;

    public Sprite(TextureRegion texture) {
        this.texture = texture;
        // The size is copied once: later changes to the region's Painter do not resize the sprite,
        // and a null region leaves 0 by 0.
        if (texture != null) {
            width = texture.getBounds().getWidth();
            height = texture.getBounds().getHeight();
        }
    }

    public final TextureRegion getTexture() {
        return texture;
    }

    public final void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }
}
