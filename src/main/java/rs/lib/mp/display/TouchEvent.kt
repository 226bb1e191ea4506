/*
 * Wraps a raw action code; 1 (up) and any other code are neither down nor move.
 */
package rs.lib.mp.display

/**
 * A touch on the stage: action 0 down, 1 up, 2 move, as in RsMotionEvent.
 */
class TouchEvent(val action: Int) {
    val isDown: Boolean
        get() = action == 0

    val isMove: Boolean
        get() = action == 2
}
