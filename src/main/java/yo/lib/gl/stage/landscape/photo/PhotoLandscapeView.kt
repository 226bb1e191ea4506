package yo.lib.gl.stage.landscape.photo

import app.core.stage.PixiStage
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo

/** A landscape view drawn from a photo and its maps, which PhotoLoadTask loads. */
class PhotoLandscapeView(landscape: Landscape, yostage: PixiStage, info: LandscapeViewInfo) :
    LandscapeView(landscape, yostage, info)
