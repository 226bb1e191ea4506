/*
 * Cuts a texture region into three regions of the same base texture along one axis, chosen by
 * direction. Both border values are divided by hackScale first. startPart takes borderX, endPart
 * sits right after it with borderY, and middlePart takes whatever remains past both.
 */
package app.texture.load

import rs.lib.mp.pixi.Painter
import rs.lib.mp.pixi.TextureRegion
import rs.lib.util.StringUtil

class SplitTexture(
    val texture: TextureRegion,
    borderX: Float,
    borderY: Float,
    val direction: String = horizontalDirection
) {

    /**
     * Holds the value after division by hackScale, not the constructor argument.
     */
    var borderX: Float = borderX
        private set
    private var borderY: Float = borderY
    var middleSize: Float = 0f
        private set

    var startPart: TextureRegion? = null
        private set
    var middlePart: TextureRegion? = null
        private set
    var endPart: TextureRegion? = null
        private set

    init {
        val hackScale = texture.baseTexture.hackScale
        this.borderX = borderX / hackScale
        this.borderY = borderY / hackScale

        val bounds = texture.getBounds()
        val x = bounds.x
        val y = bounds.y
        val width = bounds.width
        val height = bounds.height
        val baseTexture = texture.baseTexture
        // The direction is compared with the current companion field values. Any other string
        // leaves all three parts null and middleSize at 0.
        if (StringUtil.equal(direction, horizontalDirection)) {
            startPart = TextureRegion(baseTexture, Painter(x, y, this.borderX, height))
            endPart = TextureRegion(baseTexture, Painter(x + this.borderX, y, this.borderY, height))
            // For width 100, borderX 20 and borderY 30 at hackScale 1, start covers 0 to 20, end
            // covers 20 to 50 and middle covers 50 to 100, so middleSize is 50.
            this.middleSize = width - (this.borderX + this.borderY)
            middlePart = TextureRegion(
                baseTexture,
                Painter(x + this.borderX + this.borderY, y, width - (this.borderX + this.borderY), height)
            )

        } else if (StringUtil.equal(direction, verticalDirection)) {
            // Same layout as the horizontal case but along y, with the width kept whole.
            startPart = TextureRegion(baseTexture, Painter(x, y, width, this.borderX))
            endPart = TextureRegion(baseTexture, Painter(x, y + this.borderX, width, this.borderY))
            this.middleSize = height - (this.borderX + this.borderY)
            middlePart = TextureRegion(
                baseTexture,
                Painter(x, y + this.borderX + this.borderY, width, height - (this.borderX + this.borderY))
            )
        }
    }

    companion object {

        @JvmField
        var horizontalDirection = "horizontal"
        @JvmField
        var verticalDirection = "vertical"
    }
}
