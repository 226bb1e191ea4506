/*
 * Loads the bitmap for a BitmapTexture by starting a BitmapRequestLoadTask, built from either a
 * path or a context plus resource id, and stores the result on the texture. doStart finishes at
 * once if the texture already holds a bitmap. Otherwise it keeps the request and registers
 * LoadFinishListener on its finish signal, and that listener picks done, cancel or errorFinish.
 * doCancel unregisters the listener before cancelling the request, so a cancelled request no
 * longer reaches this task. The nested builder creates a fresh task for the same texture on each
 * create call.
 */
package rs.lib.mp.texture

import android.content.Context
import rs.lib.mp.ErrorReporter
import rs.lib.mp.Logger
import rs.lib.mp.RsError
import rs.lib.mp.android.bitmap.BitmapRequestLoadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DebugFlags
import rs.lib.mp.task.TaskEvent

class SimpleTextureLoadTask : TextureLoadTask {
    private val renderer: GlRenderer
    private var task: BitmapRequestLoadTask? = null
    private val listener = LoadFinishListener()

    constructor(
            renderer: GlRenderer,
            path: String,
            assetsPath: Boolean = true,
            extraHeight: Int = -1
    ) : super(BitmapTexture(renderer.textureManager, path, assetsPath, extraHeight)) {
        this.name = path
        this.renderer = renderer
        // The first two constructors throw unless they run on the GL thread; the texture-based
        // constructor has no such check.
        if (!this.threadController.isGlThread()) throw RuntimeException("main thread, path=$path")
    }

    constructor(
            renderer: GlRenderer,
            context: Context,
            resourceId: Int,
            extraHeight: Int
    ) : super(BitmapTexture(renderer.textureManager, context, resourceId, extraHeight)) {
        // For example, resource id 42 gives the name "resource:42".
        this.name = "resource:" + resourceId
        this.renderer = renderer
        if (!this.threadController.isGlThread()) throw RuntimeException("main thread, resourceId=" + resourceId)
    }

    constructor(texture: BitmapTexture) : super(texture) {
        this.name = texture.path
        // Throws ClassCastException if the texture manager's engine is not a GlRenderer.
        renderer = texture.textureManager.engine as GlRenderer
    }

    val bitmapTexture
        get() = texture as BitmapTexture

    override fun doCancel() {
        task?.let {
            it.onFinishSignal.remove(listener)
            it.cancel()
            task = null
        }
    }

    override fun doStart() {
        if (!threadController.isGlThread()) throw RuntimeException("main thread, expecting GL thread")
        if (DebugFlags.isEnabled()) {
            Logger.debug("SimpleTextureLoadTask.doStart(), path=${bitmapTexture.path}, resourceId=${bitmapTexture.resourceId}")
        }
        val bitmap = bitmapTexture.bitmap
        // A texture that already holds a bitmap needs no load, so the task finishes without
        // starting a request.
        if (bitmap != null) {
            done()
            return
        }
        val path = bitmapTexture.path;
        val assetsPath = bitmapTexture.isAssetsPath
        val context = bitmapTexture.context
        val resourceId = bitmapTexture.resourceId
        // A path wins over a resource. A resource id of -1 counts as absent, and if neither source
        // is usable the task throws.
        val task = when {
            path != null -> BitmapRequestLoadTask(path, assetsPath, renderer.bitmapLoader)
            context != null && resourceId != -1 -> BitmapRequestLoadTask(context, resourceId, renderer.bitmapLoader)
            else -> throw IllegalStateException("Unexpected input, path=$path, resourceId=$resourceId")

        }
        // Kept so that doCancel can unregister from the request and cancel it.
        this.task = task
        // Registering before start means a finish dispatched during start is still received.
        task.onFinishSignal.add(listener)
        task.start()
    }

    override fun doFinish(e: TaskEvent) {
    }

    inner class LoadFinishListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Cleared first so that a later doCancel leaves the finished request alone.
            task = null
            // Cancellation of this task is only logged; the result below is still handled.
            if (isCancelled) {
                Logger.info("onBitmapLoadFinish, this task cancelled")
            }
            val task = (event as TaskEvent).task as BitmapRequestLoadTask
            task.onFinishSignal.remove(this)

            val renderer = texture.textureManager.engine as GlRenderer
            // With the renderer gone, the result is reported and this task ends in error without
            // touching the bitmap.
            if (renderer.isDisposed) {
                ErrorReporter.put("key", "name=$name")
                ErrorReporter.put("isCancelled", isCancelled)
                ErrorReporter.put("isDisposed", isDisposed)
                ErrorReporter.report(IllegalStateException("PixiRenderer is already disposed, skipped"))
                errorFinish(RsError("error", "renderer is null"))
                return
            }
            // A cancelled request cancels this task too.
            if (task.isCancelled) {
                cancel()
                return
            }

            val error = task.error
            if (error != null) {
                errorFinish(error)
                return
            }
            val bitmap = task.bitmap
            // A request can finish with neither an error nor a bitmap; that case ends in error and
            // releases the request's bitmap.
            if (bitmap == null) {
                val error = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, path=${bitmapTexture.path}" +
                        ", error=${task.error}, cancelled=${task.isCancelled}, finished=${task.isFinished}"
                Logger.info(error)
                errorFinish(RsError("error", error))
                task.releaseBitmap()
                return
            }
            // The loaded bitmap is released and the texture's current state is kept, yet the task
            // still finishes successfully.
            if (texture.isDisposed || bitmapTexture.bitmap != null) {
                // the texture is disposed or already has a bitmap
                task.releaseBitmap()
                done()
                return
            }

            // The bitmap now belongs to the texture, so it is not released here.
            bitmapTexture.bitmap = bitmap
            done()
        }

    }

    class SimpleTextureLoadTaskBuilder(private val texture: BitmapTexture) : Factory() {
        override fun create(): TextureLoadTask {
            return SimpleTextureLoadTask(texture);
        }
    }
}
