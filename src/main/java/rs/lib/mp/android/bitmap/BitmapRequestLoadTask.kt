/*
 * Wraps one BitmapLoader request as a Task. doStart hands the key and a decode function to the
 * loader, and the loader's callback is posted back through the task's threadController to onLoad.
 * onLoad finishes with the bitmap or an error, or returns the share if the task has already
 * finished.
 */
package rs.lib.mp.android.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileInputStream
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.texture.bitmap.RsBitmap

/**
 * Gets a bitmap from a BitmapLoader and finishes on the thread it was made on. The bitmap stays
 * the task's share until it is taken (bitmap) or given back (releaseBitmap).
 */
class BitmapRequestLoadTask private constructor(
        private val key: String,
        private val loader: BitmapLoader,
        private val decode: () -> Bitmap?
) : Task() {
    var bitmap: RsBitmap? = null
        private set

    constructor(path: String, assetsPath: Boolean, loader: BitmapLoader) : this(BitmapLoader.pathKey(path, assetsPath), loader, {
        // Runs on the loader's thread; an asset path needs Platform's context set before then.
        val stream = if (assetsPath) Platform.companion.context.assets.open(path) else FileInputStream(path)
        // use closes the stream even when decoding throws. Undecodable data gives null, and so an
        // error finish.
        stream.use { BitmapFactory.decodeStream(it) }
    })

    constructor(context: Context, resourceId: Int, loader: BitmapLoader) : this(BitmapLoader.resourceKey(resourceId), loader, {
        BitmapFactory.decodeResource(context.resources, resourceId)
    })

    init {
        name = "BitmapRequestLoadTask, $key"
    }

    override fun doStart() {
        loader.load(key, decode) { bitmap, error ->
            threadController.post { onLoad(bitmap, error) }
        }
    }

    private fun onLoad(bitmap: RsBitmap?, error: Throwable?) {
        // A request cancelled meanwhile gives its share back at once.
        if (isFinished) {
            if (bitmap != null) BitmapLoader.release(key)
            return
        }
        if (bitmap == null) {
            errorFinish(RsError("error", "bitmap not loaded, $key, error=$error"))
            return
        }
        this.bitmap = bitmap
        done()
    }

    fun releaseBitmap() {
        if (bitmap == null) return
        // Cleared before the release, so a second call does nothing.
        bitmap = null
        BitmapLoader.release(key)
    }
}
