/*
 * Manages GL texture objects for an engine. A texture's GL object is created lazily on its first
 * bind, GL names are queued for deletion later, and every texture is queued for reload when
 * invalidated. bindTexture is the only place that creates a GL object; it adds to textureMemory
 * and takes the texture off reloadQueue. recycleTexture and invalidateTextures do the reverse and
 * put textures back on that queue. recycleTexture only records names, and deleteQueuedTextures
 * later deletes them. updateSubImage runs its upload from the renderer's beforeDrawCalls.
 */
package rs.lib.mp.texture

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLUtils
import rs.lib.mp.pixi.RenderTexture
import rs.lib.mp.ErrorReporter
import rs.lib.mp.Logger
import rs.lib.mp.Platform
import rs.lib.mp.TraceFlags
import rs.lib.mp.android.bitmap.BitmapLoader
import rs.lib.mp.trace.GlTrace
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DebugFlags
import rs.lib.mp.pixi.Engine
import rs.lib.mp.pixi.TextureSource
import rs.lib.mp.task.TaskGroup

class TextureManager(renderer: Engine) : TextureSource(renderer) {
    private var errorReported: Boolean = false
    /**
     * Holds the group started by the latest invalidateTextures; clear sets it to null.
     */
    var reloadTask: TaskGroup? = null
        private set
    @JvmField
    val onTexturesChanged = Signal<Any?>()

    /**
     * Makes a texture current on a texture unit.
     * @param texture
     *            texture to bind
     * @param filtering
     *            0 - nearest, 1 - linear, 2 - mipmap
     * @param unit
     *            texture unit index
     * @return false if the GL texture is not ready to be created yet
     */
    fun bindTexture(texture: GlTexture, filtering: Int, unit: Int): Boolean {
        engine.threadController.assertGlThread()

        // A glTextureName of -1 means the texture has no GL object yet.
        if (texture.glTextureName == -1) {
            // Returns false with nothing bound and no change to the active unit.
            if (!texture.isReadyToCreateGlTexture) return false
            texture.createGlTexture()
            this.textureMemory += countedMemory(texture)
            // A freshly created texture has GL default state: no filtering applied yet and repeat
            // wrapping, whatever an earlier GL texture of this object had. The texture's repeat mode
            // is then applied to it.
            texture.currentFiltering = -1
            texture.currentRepeatMode = true
            texture.currentRepeatMode = texture.repeatMode
            // The texture is removed only once; recycleTexture never adds duplicates, and
            // invalidateTextures clears the queue before refilling it.
            val index = reloadQueue.indexOf(texture)
            if (index != -1) {
                // otherwise queue will grow infinitively
                reloadQueue.removeAt(index)
            }
        }

        // For example, unit 1 activates GL_TEXTURE1.
        glActiveTexture(GL_TEXTURE0 + unit)
        glBindTexture(GL_TEXTURE_2D, texture.glTextureName)

        // Assigned after glBindTexture because the filtering setter acts on the bound texture.
        texture.currentFiltering = filtering
        return true
    }

    private fun countedMemory(texture: GlTexture): Double {
        // Integer division runs before the conversion. A 512x512 texture counts 1,048,576 bytes,
        // which gives 1.0, while a 256x256 texture gives 0, so textures under 1 MiB add nothing.
        return (texture.width * texture.height * 4 / 1024 / 1024).toDouble()
    }

    fun deleteFramebuffer(fbo: Int) {
        // Unlike texture names, framebuffers are deleted at once rather than queued.
        val fbos = intArrayOf(fbo)
        glDeleteFramebuffers(1, fbos, 0)
    }

    fun clear() {
        // Drops all bookkeeping with no GL call, including names still waiting in
        // deletedTextureNames.
        deletedTextureNames.clear()
        textures.clear()
        reloadQueue.clear()
        reloadTask = null
    }

    /**
     * Call this if you need to reload textures to GPU
     */
    fun invalidateTextures() {
        if (DebugFlags.isEnabled()) {
            Logger.debug("RELOAD TEXTURES, TextureManager.invalidateTextures(), textures.size()=" + textures.size + ", name=" + engine.name)
        }

        // Reset because every texture loses its name below; each is counted again when bindTexture
        // recreates it.
        textureMemory = 0.0

        val task = TaskGroup()
        task.name = "TextureManager.ReloadTask"
        reloadTask = task
        reloadQueue.clear()
        var i = 0
        val n = textures.size
        while (i < n) {
            val texture = textures[i]
            texture.glTextureName = -1
            // Throws ClassCastException for any entry that is not a GlTexture.
            reloadQueue.add(texture as GlTexture)
            val loadTaskBuilder = texture.loadTaskBuilder
            // A texture without a factory is still queued for reload but gets no load task.
            if (loadTaskBuilder != null) {
                task.add(loadTaskBuilder.create(), true)
            }
            i++
        }
        deletedTextureNames.clear()
        // Listeners are notified before the reload group starts.
        onTexturesChanged.dispatch(null)
        task.start()
    }

    fun recycleTexture(texture: GlTexture) {
        // Render textures also free their framebuffer, which is deleted at once.
        if (texture is RenderTexture) {
            val fbo = texture.frameBuffer
            if (fbo != -1) {
                deleteFramebuffer(fbo)
                texture.frameBuffer = -1
            }
        }
        val glTextureName = texture.glTextureName
        if ( glTextureName != -1) {
            deletedTextureNames.add(glTextureName)
            texture.glTextureName = -1
            // Counted again when bindTexture creates the texture anew.
            textureMemory -= countedMemory(texture)
        }
        // The contains check keeps each texture on the queue at most once.
        if (!reloadQueue.contains(texture)) {
            reloadQueue.add(texture)
        }
    }

    fun updateSubImage(texture: GlTexture, x: Int, y: Int, bitmap: Bitmap) {
        // This check runs at call time, before the deferred upload.
        if (!textures.contains(texture)) {
            throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}")
        }

        (engine as GlRenderer).beforeDrawCalls.add {
            // Nothing is bound when the texture can't be created yet, so there is nothing to write to.
            if (!bindTexture(texture, texture.filtering, 0)) return@add
            // Writes the bitmap into mip level 0 with its top-left corner at x, y.
            GLUtils.texSubImage2D(GL_TEXTURE_2D, 0, x, y, bitmap, GL_RGBA, GL_UNSIGNED_BYTE)
            if (TraceFlags.enabled) {
                GlTrace.log("glTexSubImage2D, x=$x, y=$y" +
                        ", bitmap.width=${bitmap.width}, bitmap.height=${bitmap.height}" +
                        ", baseTexture.width=${texture.width}, baseTexture.height=${texture.height}"
                )
                // Errors are checked only while tracing, and each manager reports one at most.
                val glError = GLES20.glGetError()
                if (glError != GL_NO_ERROR && !errorReported) {
                    ErrorReporter.report(IllegalStateException("glTexSubImage2D, GLES20 error=$glError"))
                    errorReported = true
                }
            }
        }
    }

    fun deleteQueuedTextures() {
        if (TraceFlags.enabled && BitmapLoader.isRunning()) {
            // While the loader runs, the loader's state is logged on the main thread every 200th
            // call.
            if (dumpCounter % 200 == 0) {
                Platform.getMainThread().post {
                    var s = """
    BitmapManager...
    ${BitmapLoader.describe()}
    """
                    Logger.debug(s.trimIndent())
                }
            }
            dumpCounter++
        }

        if (deletedTextureNames.isEmpty()) return
        var i = 0
        val n = deletedTextureNames.size
        while (i < n) {
            // Names are deleted one call at a time, then the whole list is cleared.
            val list = intArrayOf(deletedTextureNames[i])
            glDeleteTextures(1, list, 0)
            i++
        }
        deletedTextureNames.clear()
    }

    companion object {
        /**
         * Kept in the companion, so a single counter is shared by every manager.
         */
        private var dumpCounter = 0
    }
}
