/*
 * Lets TextureAtlas look up region rectangles without knowing how they are stored.
 */
package rs.lib.mp.atlas

import rs.lib.mp.pixi.Painter

/** Where an atlas finds its regions: each name's rectangle in the atlas texture. */
interface AtlasSource {
    fun getRegionBounds(name: String): Painter?
}
