/*
 * Reports taps on one display object. start registers a motion listener, and the handler is called
 * on a release only when no move since the last press went past TAP_SLOP on either axis. Every
 * event is marked consumed on the way.
 */
package ui.ninepatch

import app.core.Constants
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.abs

class TapDetector {
    private lateinit var dob: DisplayObject
    private lateinit var handler: Handler
    /**
     * Null until the first press and after each release, so moves before a press are ignored.
     */
    private var downPoint: Point? = null
    private var moved: Boolean = false
    private var added: Boolean = false
    @JvmField
    var consumeTaps: Boolean = true


    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent?) {
            // The cast throws when the event is null.
            handleMotion(event as RsMotionEvent)
        }
    }


    fun start(dob: DisplayObject, handler: Handler) {
        this.dob = dob
        dob.onMotion.add(motionListener)
        this.handler = handler
        added = true
    }

    fun isAdded(): Boolean {
        return added
    }

    /**
     * Throws if start was never called. added stays true afterwards.
     */
    fun stop() {
        if (!added)
            throw RuntimeException("TapListener is not added yet")

        dob.onMotion.remove(motionListener)
    }


    private fun notifyHandler(e: RsMotionEvent) {
        handler.handle(e)
    }

    /**
     * Every event is marked consumed. Only a tap's release can reset this, and only when
     * consumeTaps is false.
     */
    private fun handleMotion(e: RsMotionEvent) {
        e.consumed = true
        when (e.action) {
            0 -> {
                downPoint = Point(e.x, e.y)
                moved = false
            }
            1 -> {
                downPoint = null
                // Only a press resets moved, so a release with no prior press still notifies when
                // the last gesture did not move.
                if (moved)
                    return
                if (!consumeTaps) {
                    e.consumed = false
                }
                notifyHandler(e)

            }
            2 -> {
                val down = downPoint
                if (down != null) {
                    val slop = Constants.TAP_SLOP.toFloat()
                    // For a press at (100,100) and slop 10, a move to (110,100) keeps the tap and
                    // a move to (111,100) cancels it.
                    if (abs(down.x - e.x) > slop || abs(down.y - e.y) > slop) {
                        moved = true
                    }
                }
            }
        }
    }

    interface Handler {
        fun handle(e: RsMotionEvent)
    }
}
