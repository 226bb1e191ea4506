/*
 * Builds one RGBA texture from a view's photo and mask: the photo's colours, with alpha taken from
 * the mask's grey level. The mask is decoded at the photo's sample size and scaled if its size
 * still differs, so the two line up pixel for pixel. When asked, the same alpha is also kept as an
 * ALPHA_8 bitmap.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer
import rs.lib.mp.texture.BitmapTexture
import rs.lib.mp.texture.TextureLoadTask
import rs.lib.mp.texture.bitmap.RsBitmap
import rs.lib.mp.texture.bitmap.RsBitmapImpl
import yo.lib.gl.stage.landscape.LandscapeViewInfo

/**
 * Loads a view's photo, "photo.jpg", with its mask, "mask.png", as the alpha (RGBA, straight alpha):
 * the mask is the land, its zero pixels the sky that shows behind. The photo is decoded at the
 * smallest sample size that fits the renderer's maximum texture size, the mask at the photo's size.
 */
class PhotoTextureLoadTask(
    texture: BitmapTexture,
    private val info: LandscapeViewInfo,
    private val cleanAlphaForFirstPixelRow: Boolean,
) : LandscapeTextureLoadTask(texture) {
    /** Keeps an 8-bit copy of the alpha in maskBitmap8. */
    var createMaskBitmap8 = false

    /** The alpha as an ALPHA_8 bitmap, when createMaskBitmap8 was set; whoever takes it recycles it. */
    @Volatile
    var maskBitmap8: Bitmap? = null
        private set

    init {
        name = "PhotoTextureLoadTask, ${info.landscapeInfo.id}"
    }

    override fun decode(maxTextureSize: Int): Pair<RsBitmap, Int> {
        // Starts at sample size 1, so the photo is decoded at full size when it fits.
        val (photo, sampleSize) = decodeFile(info.landscapeInfo, info.fileName("photo.jpg"), 1, maxTextureSize)
        val width = photo.width
        val height = photo.height
        val pixels = IntArray(width * height)
        photo.getPixels(pixels, 0, width, 0, 0, width, height)
        photo.recycle()
        // No size cap: the mask follows the photo's sample size, so both shrink alike.
        var mask = decodeFile(info.landscapeInfo, info.fileName("mask.png"), sampleSize, Int.MAX_VALUE).first
        if (mask.width != width || mask.height != height) {
            // A mask saved at another size, such as 1000x500 for a 2000x1000 photo, is stretched
            // with filtering to the photo's size.
            val scaled = Bitmap.createScaledBitmap(mask, width, height, true)
            mask.recycle()
            mask = scaled
        }
        val maskPixels = IntArray(width * height)
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height)
        mask.recycle()
        val rgba = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            // An opaque white mask pixel gives alpha 255, an opaque grey of 128 gives 128, and a
            // fully transparent one gives 0 whatever its colour.
            val m = maskPixels[i]
            // The mask's grey level where it is opaque; the first row is sky when it is to be cleaned.
            val alpha = if (cleanAlphaForFirstPixelRow && i < width) 0 else Color.red(m) * Color.alpha(m) / 255
            val p = pixels[i]
            rgba[i * 4] = Color.red(p).toByte()
            rgba[i * 4 + 1] = Color.green(p).toByte()
            rgba[i * 4 + 2] = Color.blue(p).toByte()
            rgba[i * 4 + 3] = alpha.toByte()
            // maskPixels is reused to hold the alpha in its top byte, the channel an ALPHA_8
            // bitmap keeps.
            maskPixels[i] = alpha shl 24
        }
        if (createMaskBitmap8) {
            val bitmap8 = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
            bitmap8.setPixels(maskPixels, 0, width, 0, 0, width, height)
            // Set on the background thread, which is why the field is @Volatile.
            maskBitmap8 = bitmap8
        }
        return Pair(RsBitmapImpl(width, height, ByteBuffer.wrap(rgba)), sampleSize)
    }

    class Builder(private val texture: BitmapTexture, private val info: LandscapeViewInfo) : TextureLoadTask.Factory() {
        /** Makes the photo's first pixel row sky. */
        var cleanAlphaForFirstPixelRow = false

        override fun create(): TextureLoadTask = PhotoTextureLoadTask(texture, info, cleanAlphaForFirstPixelRow)
    }
}
