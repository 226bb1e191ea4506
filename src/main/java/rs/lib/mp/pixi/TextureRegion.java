/*
 * Pairs a base texture with a Painter rectangle. SpriteTree makes one per sprite, and Sprite takes
 * its starting size from it.
 */
package rs.lib.mp.pixi;

/** A rectangle of a base texture, in its pixels. */
public class TextureRegion {
    private final BaseTexture baseTexture;
    private final Painter bounds;

    public TextureRegion(BaseTexture baseTexture, Painter bounds) {
        this.baseTexture = baseTexture;
        this.bounds = bounds;
    }

    public final BaseTexture getBaseTexture() {
        return baseTexture;
    }

    public final Painter getBounds() {
        return bounds;
    }
}
