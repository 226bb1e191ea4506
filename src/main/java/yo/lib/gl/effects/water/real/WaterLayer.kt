package yo.lib.gl.effects.water.real

import gl.texture.Matrix2

/**
 * What InteractiveRipple reads from the water's layer to place a touch on the water: resolution's
 * third value widens the touch's x (the view's aspect), params[0] is the eye's height, params2[0]
 * the depth of the touch ray and rot turns the ray's x and y.
 */
class WaterLayer(val resolution: FloatArray, val params: FloatArray, val params2: FloatArray, val rot: Matrix2)
