/*
 * Ties a van to its train and landscape view and exposes one display object under three names:
 * dob, the same object cast as container, and content. The vector scale is read from the view on
 * every access.
 */
package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * A van of a train, drawn by its display object, a container whose children (the trolley and the
 * cargo) are in the landscape's vector units.
 */
open class Van(val train: Train, val landscapeView: LandscapeView, val dob: DisplayObject) {
    /** Where the van couples to the one in front, in pixels from its left. */
    var attachX = 0f

    val landscapeVectorScale: Float
        get() = landscapeView.vectorScale

    /**
     * The cast throws ClassCastException when dob is not a DisplayObjectContainer, so a van's
     * object must be a container.
     */
    val container = dob as DisplayObjectContainer

    val content: DisplayObject = dob
}
