package rs.lib.mp.display

/**
 * Where a touch is, as a share of the view's width and height (0 to 1).
 */
class TouchPoint(@JvmField val x: Float, @JvmField val y: Float)
