/*
 * Wraps a GL framebuffer object whose color attachment slots 0 to 3 take textures of the
 * framebuffer's size for off-screen rendering. The constructor creates the object and leaves it
 * bound. bind() records the current framebuffer binding and viewport, binds this object,
 * optionally reattaches textures and sets the viewport to this size; unbind() restores what was
 * recorded, so calls pair bind before unbind. attachTexture with attachNow only affects whichever
 * framebuffer is bound at that moment, and resize() changes only the recorded size, which gates
 * attachTexture and sets the viewport.
 */
package gl.texture;

import android.opengl.GLES20;

import rs.lib.mp.Logger;
import rs.lib.mp.texture.GlRenderer;

/**
 * Framebuffer with MRT (multiple rendering targets) support.
 * Very primitive. Useful for simple rendering tasks
 */
public final class FrameBuffer {
    private final int attachmentCount;

    /**
     * True from construction or bind until unbind; unbind restores the saved viewport only while
     * it is set.
     */
    private boolean bound;

    private Texture[] attachments;

    private int[] framebufferId;

    private int height;

    private GlRenderer renderer;

    /**
     * Refilled on each bind, so a second bind before unbind overwrites what the first one saved.
     */
    private int[] savedFramebuffer;

    private int savedViewport[];

    private int width;

    /**
     * Attach texture
     */
    public final void attachTexture(int slot, Texture texture, boolean attachNow) {
        // Only a texture of exactly this framebuffer's size is stored; any other size is logged
        // and the slot keeps its old texture.
        if (texture.getTextureWidth() == this.width && texture.getTextureHeight() == this.height) {
            this.attachments[slot] = texture;
            // Attaching now targets whatever framebuffer is bound, so call it while this one is
            // bound; otherwise the stored texture is attached on a later bind(true).
            if (attachNow) {
                texture.checkValid();
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + slot, GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
            }
            return;
        }
        Logger.error("ERROR: Wrong texture size = " + texture.getTextureWidth() + "x" + texture.getTextureHeight()+ ". Requires " + this.width + "x" + this.height);
    }

    /**
     * Bind framebuffer
     * 
     * @param attachTextures - if true attach textures
     */
    public final void bind(boolean attachTextures) {
        this.bound = true;
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFramebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId[0]);
        // Slots are attached from 0 upward and stop at the first empty slot, so a texture in slot
        // 2 is skipped when slot 1 is empty, and nothing is attached when slot 0 is empty.
        if (attachTextures && this.attachments[0] != null) {
            for (int slot = 0; slot < this.attachmentCount; slot++) {
                Texture texture = this.attachments[slot];
                if (texture != null) {
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + slot, GLES20.GL_TEXTURE_2D, texture.getTextureId(), 0);
                } else {
                    break;
                }
            }
        }
        GLES20.glViewport(0, 0, this.width, this.height);
    }

    /**
     * Delete framebuffer
     */
    public final void delete() {
        GLES20.glDeleteFramebuffers(1, this.framebufferId, 0);
        // Zeroing the id marks the object as gone; attached textures are not deleted here.
        this.framebufferId[0] = 0;
    }

    /**
     * Resize framebuffer; the size is clamped to the renderer's maximum texture size
     *
     * @param w framebuffer width
     * @param h framebuffer height
     */
    public final void resize(int w, int h) {
        if (w != this.width || h != this.height) {
            this.width = w;
            this.height = h;
            if (this.width == 0 || this.height == 0) {
                Logger.error("ERROR: Wrong framebuffer size " + this.width + "x" + this.height);
            }
            // Each side is clamped on its own: with a maximum of 4096, 5000x3000 becomes
            // 4096x3000. A zero side is only logged and kept.
            if (Math.max(this.width, this.height) > this.renderer.getMaxTextureSize()) {
                Logger.error("ERROR: FrameBuffer::resize() size is greater than maximum size (" + this.width + "x" + this.height + ") maximum:" + this.renderer.getMaxTextureSize());
                this.width = Math.min(this.width, this.renderer.getMaxTextureSize());
                this.height = Math.min(this.height, this.renderer.getMaxTextureSize());
            }
        }
    }

    /**
     * Unbind framebuffer
     */
    public final void unbind() {
        if (this.bound) {
            GLES20.glViewport(this.savedViewport[0], this.savedViewport[1], this.savedViewport[2], this.savedViewport[3]);
        }
        // The saved binding is restored even without a prior bind, using the value captured by the
        // constructor or the last bind.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.savedFramebuffer[0]);
        this.bound = false;
    }

    public FrameBuffer(GlRenderer glRenderer, int w, int h) {
        this.renderer = glRenderer;
        this.attachmentCount = 4;
        this.framebufferId = new int[1];
        this.attachments = new Texture[4];
        this.savedViewport = new int[]{0, 0, 0, 0};
        this.savedFramebuffer = new int[1];
        this.width = w;
        this.height = h;
        // The caller's binding and viewport are captured before the new object is bound, so unbind
        // can return to them.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, this.savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, this.savedViewport, 0);
        GLES20.glGenFramebuffers(1, this.framebufferId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId[0]);
        this.bound = true;
    }
}
