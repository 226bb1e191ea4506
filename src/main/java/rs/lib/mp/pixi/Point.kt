/*
 * Holds a mutable pair of float coordinates.
 */
package rs.lib.mp.pixi

class Point(var x: Float, var y: Float)
