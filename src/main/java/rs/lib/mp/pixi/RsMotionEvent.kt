/*
 * Carries one touch; consumed lets a handler mark it as handled.
 */
package rs.lib.mp.pixi

/** A touch on a display object: action 0 down, 1 up, 2 move, at x, y. */
class RsMotionEvent(val action: Int, val x: Float, val y: Float) {
    var consumed = false
}
