/*
 * Ties a view to its landscape and names the view's files: fileName prefixes the view's id when it
 * has one. The water info is built once, from the manifest, when this info is made.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.pixi.Painter

/**
 * What a view of a landscape shows. A view with an id reads its own files, named with the id as a
 * prefix ("<id>_photo.jpg"); one without reads the landscape's ("photo.jpg").
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val manifest: LandscapeViewManifest) {
    var id: String? = null

    /** The view's own name for a file of the landscape: "<id>_<name>" with an id, else the name. */
    fun fileName(name: String) = id?.let { it + "_" + name } ?: name

    /** The view's water, when its manifest has water. */
    val water: WaterInfo? = manifest.water?.let { WaterInfo(it) }
}

/** The maps a view has besides its photo and mask, each null when the view has none. */
class LandscapeViewManifest(val depthInfo: DepthInfo?, val parallaxInfo: ParallaxInfo?, val water: WaterManifest?)

/** The view has a depth map, "depth_map.jpg". */
class DepthInfo

/** The view has a parallax map, "parallax_map.jpg"; the view shows without it. */
class ParallaxInfo

/** The view has water, where its water mask, "water_mask.png", is not zero. */
class WaterManifest {
    /** The water's bounds in the photo, as shares of its width and height; all of it until the mask is read. */
    var maskAabb = Painter(0f, 0f, 1f, 1f)
}

/**
 * Wraps the very WaterManifest of the view manifest, so both see the same maskAabb.
 */
class WaterInfo(val manifest: WaterManifest) {
    /** The bounds once read from the mask; a later load of the view takes them from here. */
    var maskRect: Painter? = null
}
