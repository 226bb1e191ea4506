/*
 * Draws a stretchable nine-part frame from GridTextures as a container of nine sprites, added row
 * by row. The constructor multiplies the texture size and its scaledGrid by scale. relayout then
 * keeps the corners at that scale and stretches the edges and middle so the frame fills the
 * container's width and height. The rebuild methods swap one corner for a sprite of the middle
 * texture. Because the corner fields are reassigned, later relayout calls position the new sprite.
 */
package ui.ninepatch

import app.texture.load.GridTextures
import rs.lib.mp.pixi.Painter
import rs.lib.mp.pixi.Sprite

class NinePatchSprite(textures: GridTextures, private var scale: Float = 1f) : Container() {
    private var cornerTopLeft: Sprite
    private val edgeTop: Sprite
    private var cornerTopRight: Sprite
    private val edgeLeft: Sprite
    private val middleCenter: Sprite
    private val edgeRight: Sprite
    private var cornerBottomLeft: Sprite
    private val edgeBottom: Sprite
    private var cornerBottomRight: Sprite
    // grid of the textures, multiplied by scale
    private val bounds: Painter

    /**
     * This is the full texture size times scale, so baseWidth minus bounds.width is the fixed
     * width of the left and right borders together.
     */
    private val baseWidth: Float
    private val baseHeight: Float
    init {
        cornerTopLeft = Sprite(textures.topLeft)
        edgeTop = Sprite(textures.topCenter)

        cornerTopRight = Sprite(textures.topRight)
        edgeLeft = Sprite(textures.centerLeft)
        middleCenter = Sprite(textures.center)
        middleCenter.name = "middleCenter"
        edgeRight = Sprite(textures.centerRight)

        cornerBottomLeft = Sprite(textures.bottomLeft)
        edgeBottom = Sprite(textures.bottomCenter)
        cornerBottomRight = Sprite(textures.bottomRight)

        baseWidth = textures.texture.getBounds().width * scale
        baseHeight = textures.texture.getBounds().height * scale

        addChild(cornerTopLeft)
        addChild(edgeTop)
        addChild(cornerTopRight)

        addChild(edgeLeft)
        addChild(middleCenter)
        addChild(edgeRight)

        addChild(cornerBottomLeft)
        addChild(edgeBottom)
        addChild(cornerBottomRight)

        bounds = Painter((textures.scaledGrid.x * scale), (textures.scaledGrid.y * scale),
                (textures.scaledGrid.width * scale), (textures.scaledGrid.height * scale))

    }

    override fun relayout() {
        // Take a 30-wide texture with grid x 10 and width 10, scale 1 and width 100: finalWidth is
        // 80 and scaleXForLayout is 8, so the middle column is scaled by 8. A zero-size middle
        // cell makes these factors infinite or NaN.
        val finalWidth = width - (baseWidth - bounds.width)
        val finalHeight = height - (baseHeight - bounds.height)
        val scaleXForLayout = finalWidth / bounds.width
        val scaleYForLayout = finalHeight / bounds.height

        // This is the width of the right border. In the example above it is 10, placing the right
        // column at x 90.
        val diffWidthToRight = baseWidth - (bounds.x + bounds.width)
        cornerTopLeft.scaleX = scale
        cornerTopLeft.scaleY = scale

        edgeTop.x = bounds.x
        edgeTop.scaleX = scale * scaleXForLayout
        edgeTop.scaleY = scale

        cornerTopRight.x = width - diffWidthToRight
        cornerTopRight.scaleX = scale
        cornerTopRight.scaleY = scale

        edgeLeft.y = bounds.y
        edgeLeft.scaleX = scale
        edgeLeft.scaleY = scale * scaleYForLayout

        middleCenter.x = bounds.x
        middleCenter.y = bounds.y
        middleCenter.scaleX = scale * scaleXForLayout
        middleCenter.scaleY = scale * scaleYForLayout

        edgeRight.x = width - diffWidthToRight
        edgeRight.y = bounds.y
        edgeRight.scaleX = scale
        edgeRight.scaleY = scale * scaleYForLayout

        val diffHeightToBottom = baseHeight - (bounds.y + bounds.height)
        // The bottom row starts this far from the bottom edge, mirroring the right column on the
        // vertical axis.
        val middleBottomY = height - diffHeightToBottom
        cornerBottomLeft.x = 0f
        cornerBottomLeft.y = middleBottomY
        cornerBottomLeft.scaleX = scale
        cornerBottomLeft.scaleY = scale

        edgeBottom.y = middleBottomY
        edgeBottom.x = bounds.x
        edgeBottom.scaleX = scale * scaleXForLayout
        edgeBottom.scaleY = scale

        cornerBottomRight.x = width - diffWidthToRight
        cornerBottomRight.y = middleBottomY
        cornerBottomRight.scaleX = scale
        cornerBottomRight.scaleY = scale

    }

    // replaces the corner with a sprite of the center texture, sized like the old corner texture
    fun rebuildBottomLeft() {
        // checkNotNull throws when the corner has no texture. The old texture's bounds fix the new
        // sprite's size.
        val size = checkNotNull(cornerBottomLeft.getTexture()).getBounds()
        removeChild(cornerBottomLeft)
        val centerTexture = middleCenter.getTexture()
        cornerBottomLeft = Sprite(centerTexture)
        cornerBottomLeft.setSize(size.width, size.height)
        addChild(cornerBottomLeft)
    }

    /**
     * Same swap as rebuildBottomLeft, for the top-left corner.
     */
    fun rebuildTopLeft() {
        val size = checkNotNull(cornerTopLeft.getTexture()).getBounds()
        removeChild(cornerTopLeft)
        val centerTexture = middleCenter.getTexture()
        cornerTopLeft = Sprite(centerTexture)
        cornerTopLeft.setSize(size.width, size.height)
        addChild(cornerTopLeft)
    }

    /**
     * Same swap, for the top-right corner.
     */
    fun rebuildTopRight() {
        val size = checkNotNull(cornerTopRight.getTexture()).getBounds()
        removeChild(cornerTopRight)
        val centerTexture = middleCenter.getTexture()
        cornerTopRight = Sprite(centerTexture)
        cornerTopRight.setSize(size.width, size.height)
        addChild(cornerTopRight)
    }
}
