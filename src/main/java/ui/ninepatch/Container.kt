/*
 * Gives a display container a width and height; each setter calls the overridable relayout only
 * when the value changes, so setting both runs it twice.
 */
package ui.ninepatch

import rs.lib.mp.pixi.DisplayObjectContainer

/** A container with a size: setting a new width or height lays the children out again. */
open class Container : DisplayObjectContainer() {
    var width = 0f
        set(value) {
            if (field == value) return
            field = value
            relayout()
        }

    var height = 0f
        set(value) {
            if (field == value) return
            field = value
            relayout()
        }

    open fun relayout() {
    }
}
