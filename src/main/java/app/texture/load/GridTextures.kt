/*
 * Slices one texture region into nine regions over the same base texture, using a grid whose x and
 * y are the left and top border sizes and whose width and height are the middle cell. The grid is
 * copied and divided by the base texture's hackScale before any slicing. The cell edges are then
 * offset from the region's bounds origin. Corners keep the border sizes, edges span the middle
 * cell along one axis, and the center spans it on both.
 */
package app.texture.load

import rs.lib.mp.pixi.Painter
import rs.lib.mp.pixi.TextureRegion

class GridTextures(
    val texture: TextureRegion,
    private var grid: Painter
) {
    /**
     * This is the same object as the copied grid, so after init it holds the values already
     * divided by hackScale.
     */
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
        // Copying first keeps the divisions below from changing the Painter the caller passed in.
        this.grid = Painter(grid.x, grid.y, grid.width, grid.height)
        scaledGrid = this.grid
        val hackScale = texture.baseTexture.hackScale
        this.grid.x = this.grid.x / hackScale
        this.grid.y = this.grid.y / hackScale
        this.grid.width = this.grid.width / hackScale
        this.grid.height = this.grid.height / hackScale
        val bounds = texture.getBounds()
        val baseTexture = texture.baseTexture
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
        // grid (10,10,10,10) give rightW and bottomH of 10.
        val rightW = width - (gridX + gridW)
        val bottomH = height - (gridY + gridH)
        // Cell edges are absolute positions on the base texture. With bounds at (100,50) and grid
        // (10,10,10,10), centerX is 110, rightX 120, centerY 60 and bottomY 70.
        val centerX = boundsX + gridX
        val rightX = centerX + gridW
        val centerY = boundsY + gridY
        val bottomY = centerY + gridH
        topLeft = TextureRegion(baseTexture, Painter(boundsX, boundsY, gridX, gridY))
        topCenter = TextureRegion(
            baseTexture,
            Painter(centerX, boundsY, gridW, gridY)
        )
        topRight = TextureRegion(baseTexture, Painter(rightX, boundsY, rightW, gridY))
        centerLeft = TextureRegion(
            baseTexture, Painter(boundsX, centerY, gridX, gridH)
        )
        center = TextureRegion(baseTexture, Painter(centerX, centerY, gridW, gridH))
        centerRight = TextureRegion(
            baseTexture,
            Painter(rightX, centerY, rightW, gridH)
        )
        bottomLeft = TextureRegion(
            baseTexture, Painter(boundsX, bottomY, gridX, bottomH)
        )
        bottomCenter = TextureRegion(
            baseTexture,
            Painter(centerX, bottomY, gridW, bottomH)
        )
        bottomRight = TextureRegion(
            baseTexture, Painter(rightX, bottomY, rightW, bottomH)
        )
    }

}
