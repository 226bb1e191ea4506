package app.texture.load

import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.Painter
import rs.lib.mp.pixi.TextureRegion

class GridTextures(
    val texture: TextureRegion,
    private var grid: Painter
) {
    val scaledGrid: Painter
    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val centerLeft: TextureRegion
    val center: TextureRegion
    val centerRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion

    init {
        // The grid is copied so the caller's Painter is not divided. scaledGrid is this same copy,
        // so it exposes the divided values.
        this.grid = Painter(grid.x, grid.y, grid.width, grid.height)
        scaledGrid = this.grid
        val hackScale = texture.baseTexture.hackScale
        this.grid.x = this.grid.x / hackScale
        this.grid.y = this.grid.y / hackScale
        this.grid.width = this.grid.width / hackScale
        this.grid.height = this.grid.height / hackScale
        val bounds = texture.getBounds()
        val baseTexture = (texture.baseTexture as BaseTexture)
        val boundsX = bounds.x
        val boundsY = bounds.y
        val width = bounds.width
        val height = bounds.height
        val gridX = this.grid.x
        val gridY = this.grid.y
        val gridW = this.grid.width
        val gridH = this.grid.height
        // The grid's x and y are the left and top border sizes, and its width and height are the
        // middle cell. The right and bottom borders take the rest. For example, 30x30 bounds with
        // grid (10,10,10,10) give cW and cH of 10.
        val cW = width - (gridX + gridW)
        val cH = height - (gridY + gridH)
        // Regions are cut from the base texture, so every origin is offset by this region's own
        // bounds.
        val cX = boundsX + gridX
        val ccX = cX + gridW
        val cY = boundsY + gridY
        val ccY = cY + gridH
        topLeft = TextureRegion(baseTexture, Painter(boundsX, boundsY, gridX, gridY))
        topCenter = TextureRegion(
            baseTexture,
            Painter(cX, boundsY, gridW, gridY)
        )
        topRight = TextureRegion(baseTexture, Painter(ccX, boundsY, cW, gridY))
        centerLeft = TextureRegion(
            baseTexture, Painter(boundsX, cY, gridX, gridH)
        )
        center = TextureRegion(baseTexture, Painter(cX, cY, gridW, gridH))
        centerRight = TextureRegion(
            baseTexture,
            Painter(ccX, cY, cW, gridH)
        )
        bottomLeft = TextureRegion(
            baseTexture, Painter(boundsX, ccY, gridX, cH)
        )
        bottomCenter = TextureRegion(
            baseTexture,
            Painter(cX, ccY, gridW, cH)
        )
        bottomRight = TextureRegion(
            baseTexture, Painter(ccX, ccY, cW, cH)
        )
    }

}
