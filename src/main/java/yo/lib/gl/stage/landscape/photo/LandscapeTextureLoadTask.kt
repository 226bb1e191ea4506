/*
 * Splits a texture load into a background decode and a finish step. doStart runs a RunnableTask
 * that calls the subclass's decode. Its finish callback either passes an error on, or gives the
 * pixels to the texture and completes this task. decodeFile and openFile serve subclasses, reading
 * a file through a content URI or from the landscape's local folder.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.RunnableTask
import rs.lib.mp.task.Task
import rs.lib.mp.texture.BitmapTexture
import rs.lib.mp.texture.GlRenderer
import rs.lib.mp.texture.TextureLoadTask
import rs.lib.mp.texture.bitmap.RsBitmap
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The load of a landscape texture: decode runs on a background thread, then the task gives the
 * pixels and the sample size they were decoded at to its texture, on the task's own thread. A failed
 * decode fails the task; a cancelled one leaves the texture as it was.
 */
abstract class LandscapeTextureLoadTask(private val bitmapTexture: BitmapTexture) : TextureLoadTask(bitmapTexture) {
    /**
     * Held only while the decode runs, so doCancel can stop it.
     */
    private var decodeTask: RunnableTask? = null

    /** Runs on a background thread; gives the pixels and their sample size. */
    protected abstract fun decode(maxTextureSize: Int): Pair<RsBitmap, Int>

    override fun doStart() {
        // Read from the texture's renderer before the background task starts.
        val maxTextureSize = (texture.textureManager.engine as GlRenderer).maxTextureSize
        // Written by the background task and read in the finish callback after that task ends.
        var decoded: Pair<RsBitmap, Int>? = null
        val task = object : RunnableTask() {
            override fun doRun() {
                try {
                    decoded = decode(maxTextureSize)
                } catch (e: IOException) {
                    // Only an IOException becomes the task's error, which the callback then
                    // forwards.
                    errorFinish(RsError("error", "$e, texture=${texture.name}"))
                }
            }
        }
        task.onFinishCallback = Task.Callback {
            decodeTask = null
            // A cancelled decode, or a load that has already finished, leaves the texture alone.
            if (task.isCancelled || isFinished) return@Callback
            val error = task.error
            if (error != null) {
                errorFinish(error)
                return@Callback
            }
            // Non-null here, because decode returned without an error.
            val (bitmap, sampleSize) = checkNotNull(decoded)
            // A disposed texture takes no pixels, yet the task still completes.
            if (!texture.isDisposed) {
                bitmapTexture.sampleSize = sampleSize
                bitmapTexture.bitmap = bitmap
            }
            done()
        }
        decodeTask = task
        task.start()
    }

    override fun doCancel() {
        decodeTask?.cancel()
    }

    /**
     * Decodes a landscape file at startSampleSize, doubled until both sides fit maxSize: a 5000x3000
     * photo with a maximum of 4096 is decoded at 2, as 2500x1500.
     */
    protected fun decodeFile(info: LandscapeInfo, fileName: String, startSampleSize: Int, maxSize: Int): Pair<Bitmap, Int> {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // This pass reads only the size. An unreadable file leaves outWidth and outHeight at -1,
        // so the loop does not run and the second decode fails with an IOException.
        openFile(info, fileName).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = startSampleSize
        // Integer division: with a start of 2 and a maximum of 4096, a map 9000 px wide gives 4500
        // at 2 and 2250 at 4, so 4 is used. With Int.MAX_VALUE the loop never runs.
        while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        // The file is opened again, because the bounds pass used up the first stream.
        val bitmap = openFile(info, fileName).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("not an image, $fileName, $info")
        return Pair(bitmap, sampleSize)
    }

    /** A landscape file: under its content URI, or in its local folder. */
    private fun openFile(info: LandscapeInfo, fileName: String): InputStream {
        if (info.isContentUri) {
            val uri = Uri.withAppendedPath(Uri.parse(info.id), fileName)
            // A provider that returns no stream counts as an IOException, like a missing file.
            return Platform.companion.context.contentResolver.openInputStream(uri) ?: throw IOException("no stream, $uri")
        }
        // A landscape that is not a content URI must have localPath set, or this throws.
        return FileInputStream(File(checkNotNull(info.localPath) { "localPath missing, $info" }, fileName))
    }
}
