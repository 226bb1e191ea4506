/*
 * Decodes a landscape map through decodeFile, starting at the builder's sample size, and turns
 * each pixel into one luminance byte. The bytes become a one-byte-per-pixel RsBitmap, which the
 * base class hands to the texture together with the sample size used.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Color
import java.nio.ByteBuffer
import rs.lib.mp.texture.BitmapTexture
import rs.lib.mp.texture.TextureLoadTask
import rs.lib.mp.texture.bitmap.RsBitmap
import rs.lib.mp.texture.bitmap.RsBitmapImpl
import yo.lib.gl.stage.landscape.LandscapeInfo

/** Loads a grayscale map of a landscape (depth, parallax, water mask) as one byte a pixel, its luminance. */
class LandscapeGrayscaleTextureLoadTask(
    texture: BitmapTexture,
    private val info: LandscapeInfo,
    private val fileName: String,
    private val startSampleSize: Int,
) : LandscapeTextureLoadTask(texture) {

    init {
        name = "LandscapeGrayscaleTextureLoadTask, $fileName"
    }

    override fun decode(maxTextureSize: Int): Pair<RsBitmap, Int> {
        val (bitmap, sampleSize) = decodeFile(info, fileName, startSampleSize, maxTextureSize)
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The decoded bitmap is freed as soon as its pixels are copied, leaving only the int array
        // and the bytes alive.
        bitmap.recycle()
        val bytes = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // The weights 77, 150 and 29 sum to 256, so the shift by 8 keeps the result in 0..255.
            // White gives 255*256 >> 8 = 255; pure red gives 255*77 >> 8 = 76. Alpha is ignored.
            bytes[i] = ((Color.red(p) * 77 + Color.green(p) * 150 + Color.blue(p) * 29) shr 8).toByte()
        }
        return Pair(RsBitmapImpl(width, height, ByteBuffer.wrap(bytes)), sampleSize)
    }

    class Builder(private val texture: BitmapTexture, private val info: LandscapeInfo, private val fileName: String) :
        TextureLoadTask.Factory() {
        /** The sample size the map is first decoded at: the maps are smooth, so half of each side serves. */
        var startSampleSize = 2

        /**
         * Each create gives a new task with the startSampleSize current at that moment.
         */
        override fun create(): TextureLoadTask = LandscapeGrayscaleTextureLoadTask(texture, info, fileName, startSampleSize)
    }
}
