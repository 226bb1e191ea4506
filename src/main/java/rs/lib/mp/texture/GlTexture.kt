/*
 * Keeps a texture's GL filtering, mipmap and wrap state in properties whose setters issue
 * glTexParameter calls only when the value changes, so reassigning the same value on every bind
 * costs nothing. The currentFiltering setter does not bind anything and acts on whatever texture
 * is bound to GL_TEXTURE_2D, so it must be assigned after binding. The repeatMode and
 * currentRepeatMode setters bind glTextureName themselves. Changing mipMapGenerated resets
 * currentFiltering to -1, so the next filtering assignment applies its parameters again.
 */
package rs.lib.mp.texture

import android.opengl.GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT
import android.opengl.GLES20.*
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.BaseTexture

/**
 * Applies OpenGL texture parameters: filtering, mipmaps and wrap mode.
 */
abstract class GlTexture(textureManager: TextureManager) : BaseTexture(textureManager) {
    /**
     * If false, native texture will be withheld until this flag changes to true
     */
    var isReadyToCreateGlTexture = false
    /**
     * How to load Bitmap
     */
    var loadTaskBuilder: TextureLoadTask.Factory? = null
    /**
     * Setting this to true inside the mipmap branch runs this setter, which sets currentFiltering
     * to -1. A first assignment of 2 therefore leaves currentFiltering at -1, and the next bind
     * with filtering 2 applies the parameters again without regenerating mipmaps.
     */
    var mipMapGenerated = false
        set (value) {
            if (field == value) return
            field = value
            currentFiltering = -1
        }

    var onReload = Signal<Event>()

    var dpiId = -1

    var sampleSize = 1

    var originalHeight = -1

    /**
     * Read only in the mipmap branch, and only when above 1.
     */
    var anisotropyLevel = 1

    var pixelFormat = GL_RGBA

    /**
     * 0 - nearest, 1 - linear, 2 - mipmap; -1 makes the next assignment apply the parameters again
     */
    var currentFiltering = -1
        set(value) {
            if (field == value) return
            field = value
            // Any other value, including -1, is stored and causes no GL call.
            when (value) {
                0 -> {
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
                }

                1 -> {
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
                }

                2 -> {
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR)
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
                    // Mipmaps are built from the current level-0 image once;
                    // invalidateMipMapsGenerated makes the next mipmap assignment rebuild them.
                    if (!mipMapGenerated) {
                        glGenerateMipmap(GL_TEXTURE_2D)
                        mipMapGenerated = true
                    }

                    // anisotropy
                    if (anisotropyLevel > 1) {
                        // The level is capped by the renderer's limit; for example,
                        // anisotropyLevel 8 with maxAnisotropy 4 sets 4.0.
                        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT,
                                min((textureManager.engine as GlRenderer).maxAnisotropy, anisotropyLevel).toFloat())
                    }
                }
            }
        }

    /**
     * Whether texture should repeat or clamp to edge
     */
    var repeatMode = false
        set (value) {
            if (field == value) return
            field = value
            glBindTexture(GL_TEXTURE_2D, glTextureName)
            // Delegates to currentRepeatMode, which binds again and skips the GL calls if it
            // already holds this value.
            currentRepeatMode = value
        }

    /**
     * Starts true to match GL's default GL_REPEAT wrapping; bindTexture resets it to true after
     * creating a new GL object.
     */
    var currentRepeatMode = true
        set(value) {
            if (field == value) return
            field = value
            glBindTexture(GL_TEXTURE_2D, glTextureName)
            if (value) {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT)
            } else {
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            }
        }

    override fun dispose() {
        // With no factory, invalidateTextures adds no load task for this texture.
        loadTaskBuilder = null
        super.dispose()
    }

    fun invalidateMipMapsGenerated() {
        mipMapGenerated = false
    }
}
