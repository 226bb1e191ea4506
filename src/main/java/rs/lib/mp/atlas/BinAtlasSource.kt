/*
 * Reads every resource of the manifest once, at construction, into a map from name to rectangle.
 */
package rs.lib.mp.atlas

import app.atlas.bin.BinValues
import app.atlas.bin.Manifest
import rs.lib.mp.pixi.Painter

/** The regions of an atlas manifest: each resource's name and its size field (atlas.fbs). */
class BinAtlasSource(manifest: Manifest) : AtlasSource {
    private val bounds = HashMap<String, Painter>()

    init {
        for (i in 0 until manifest.resourceCount()) {
            val resource = manifest.getResource(i)
            // A resource without a size aborts construction here. A later resource with the same
            // name replaces the earlier one.
            bounds[resource.name()] = checkNotNull(BinValues.readRect(resource.size)) { "no size, region=${resource.name()}" }
        }
    }

    override fun getRegionBounds(name: String): Painter? = bounds[name]
}
