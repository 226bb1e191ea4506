/*
 * Each loader decodes on its own single daemon thread, but the bitmap cache and the count of
 * pending loads live in the companion, so all loaders share them. acquire either adds a user to a
 * cached entry, or decodes, converts to an RsBitmap and recycles the Android bitmap. release
 * counts users down and frees the RsBitmap at zero.
 */
package rs.lib.mp.android.bitmap

import android.graphics.Bitmap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import rs.lib.mp.android.gl.TextureUtil
import rs.lib.mp.texture.bitmap.RsBitmap

/**
 * Decodes bitmaps on its own thread. A bitmap is shared by key ("assets:" or "file:" and the path,
 * or "resource:" and the id) among those that asked for it, and its pixels are released when the
 * last of them releases the key.
 */
class BitmapLoader {
    /**
     * A daemon thread, so a pending decode does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BitmapLoader").apply { isDaemon = true }
    }

    /** Calls [onLoad] on the loader's thread with the shared bitmap, or with the decode error. */
    fun load(key: String, decode: () -> Bitmap?, onLoad: (RsBitmap?, Throwable?) -> Unit) {
        // Counted before queueing, so isRunning is already true while the job waits.
        synchronized(entries) { running++ }
        executor.execute {
            var bitmap: RsBitmap? = null
            var error: Throwable? = null
            try {
                bitmap = acquire(key, decode)
            } catch (e: Exception) {
                error = e
            }
            // Decremented before onLoad, so isRunning may read false while the callback is still
            // running.
            synchronized(entries) { running-- }
            onLoad(bitmap, error)
        }
    }

    private class Entry(val bitmap: RsBitmap) {
        var users = 1
    }

    companion object {
        private val entries = LinkedHashMap<String, Entry>()
        private var running = 0

        /**
         * pathKey("a.png", true) is "assets:a.png" and a file path gives "file:a.png", so the two
         * sources never share an entry.
         */
        fun pathKey(path: String, isAssetsPath: Boolean) = (if (isAssetsPath) "assets:" else "file:") + path

        fun resourceKey(resourceId: Int) = "resource:$resourceId"

        private fun acquire(key: String, decode: () -> Bitmap?): RsBitmap? {
            synchronized(entries) {
                entries[key]?.let {
                    it.users++
                    return it.bitmap
                }
            }
            val androidBitmap = decode() ?: return null
            val bitmap = TextureUtil.createRsBitmap(androidBitmap, key)
            // The pixels have been copied, so the Android bitmap is freed at once.
            androidBitmap.recycle()
            synchronized(entries) {
                // Another loader may have decoded the same key meanwhile; its bitmap is shared.
                entries[key]?.let {
                    it.users++
                    return it.bitmap
                }
                entries[key] = Entry(bitmap)
            }
            return bitmap
        }

        fun release(key: String) {
            val entry = synchronized(entries) {
                val entry = entries[key] ?: return
                entry.users--
                if (entry.users > 0) return
                entries.remove(key)
            } ?: return
            // Released outside the lock, and only after the last user is gone; an unknown key
            // returns before this.
            entry.bitmap.release(key)
        }

        fun releaseByPath(path: String, isAssetsPath: Boolean) = release(pathKey(path, isAssetsPath))

        fun releaseByResourceId(resourceId: Int) = release(resourceKey(resourceId))

        fun isRunning(): Boolean = synchronized(entries) { running > 0 }

        fun describe(): String = synchronized(entries) {
            "running=$running, bitmaps=${entries.size}" + entries.entries.joinToString("") { "\n${it.key}, users=${it.value.users}" }
        }
    }
}
