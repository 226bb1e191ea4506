/*
 * A display container of a given pixel size that keeps one child, contentContainer, added at
 * construction.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.pixi.DisplayObjectContainer

/** The photo's land, width x height pixels; its content container holds what is drawn on it. */
class PhotoLand(val width: Int, val height: Int) : DisplayObjectContainer() {
    val contentContainer = DisplayObjectContainer()

    init {
        addChild(contentContainer)
    }
}
