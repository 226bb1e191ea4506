/*
 * Makes an offscreen drawing target. setSize records the size and registers the texture with its
 * manager once. doCreateGlTexture then allocates empty storage of that size and a framebuffer that
 * draws into it.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20.*
import rs.lib.mp.texture.GlTexture
import rs.lib.mp.texture.TextureManager

/**
 * A texture drawn into through its own framebuffer (-1 until the texture is created on its first
 * bind); GlRenderer.pushFrameBuffer(frameBuffer) directs drawing into it.
 */
class RenderTexture(textureManager: TextureManager) : GlTexture(textureManager) {
    /**
     * Stays -1 until doCreateGlTexture has generated the framebuffer.
     */
    var frameBuffer = -1

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        isReadyToCreateGlTexture = true
        // Registered once, so a lost GL context recreates the texture, and its framebuffer with it.
        if (!isRegistered) {
            textureManager.registerTexture(this)
            isRegistered = true
        }
    }

    override fun doCreateGlTexture() {
        val names = IntArray(1)
        glGenTextures(1, names, 0)
        glTextureName = names[0]
        glBindTexture(GL_TEXTURE_2D, glTextureName)
        // With null pixels, GL allocates width × height storage with undefined contents. GLES 2.0
        // requires the internal format and the format to match, so pixelFormat is passed for both.
        glTexImage2D(GL_TEXTURE_2D, 0, pixelFormat, width, height, 0, pixelFormat, GL_UNSIGNED_BYTE, null)
        // The texture becomes the framebuffer's colour; the binding before it is restored.
        val bound = IntArray(1)
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, bound, 0)
        // names is reused; the texture name was already copied to glTextureName, so overwriting
        // names[0] loses nothing.
        glGenFramebuffers(1, names, 0)
        frameBuffer = names[0]
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, glTextureName, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, bound[0])
    }
}
