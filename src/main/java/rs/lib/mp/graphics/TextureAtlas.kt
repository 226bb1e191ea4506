/*
 * Pairs a GlTexture with an AtlasSource and hands out TextureRegions over that texture.
 */
package rs.lib.mp.graphics

import rs.lib.mp.atlas.AtlasSource
import rs.lib.mp.pixi.Painter
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.texture.GlTexture

/** A texture and its named regions. Disposing the atlas disposes the texture. */
class TextureAtlas(val texture: GlTexture, private val source: AtlasSource) {
    /** A new region of that name (its own rectangle), or null when the atlas has none. */
    fun getRegion(name: String): TextureRegion? {
        val b = source.getRegionBounds(name) ?: return null
        // Copying the bounds keeps a change to one region's rectangle from reaching the source's
        // Painter or other regions.
        return TextureRegion(texture, Painter(b.x, b.y, b.width, b.height))
    }

    fun dispose() {
        // The isDisposed check makes a second dispose a no-op for the texture.
        if (!texture.isDisposed) texture.dispose()
    }
}
