/*
 * Renders the photo land's content container offscreen into a texture sized to the land whenever
 * this object is rendered. doRender attaches the texture to its framebuffer, clears it and sets
 * the viewport, then swaps in a pixel-space projection and draws the container. Afterwards it
 * restores the renderer's projection, framebuffer and viewport. The isRendering flag makes a
 * nested call return at once.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import android.opengl.GLES20.*
import rs.lib.mp.Logger
import rs.lib.mp.pixi.DisplayObject
import app.core.stage.PixiStage
import rs.lib.mp.pixi.RenderTexture
import rs.lib.mp.pixi.Transforms
import rs.lib.mp.pixi.Matrices
import rs.lib.mp.texture.GlRenderer

/**
 * Construction requires photoLand.stage to be non-null, because init checks it and takes its
 * engine.
 */
class DummyTexturedDob(
    val photoLand: PhotoLand
) : DisplayObject() {
    // Texture for offscreen rendering.
    val renderTexture: RenderTexture

    // Projection matrix used for offscreen rendering.
    private var projection = Matrices.createProjection()

    // World transform of the content container, passed to the renderer while drawing.
    private val contextTransform = Matrices.createIdentity()

    /**
     * True only while doRender runs, so drawing contentContainer cannot re-enter this object's
     * offscreen pass.
     */
    private var isRendering = false

    init {
        val renderer = (checkNotNull(photoLand.stage).engine as GlRenderer)

        val textureManager = renderer.textureManager

        renderTexture = RenderTexture(textureManager)
        renderTexture.setSize(photoLand.width, photoLand.height)

        // Maps pixel x from 0..width to clip -1..1: with width 800 the scale is 0.0025, so x=400
        // gives 400*0.0025-1 = 0. The negative y scale and +1 offset put pixel row 0 at the top.
        projection[0] = 2f / photoLand.width
        projection[5] = -2f / photoLand.height
        projection[12] = -1f
        projection[13] = 1f
    }

    override fun doInit() {
    }

    override fun doRender(transform: FloatArray) {
        if (isRendering) return
        isRendering = true

        renderer.textureManager.bindTexture(renderTexture, 0, 0)
        val frameBuffer = renderTexture.frameBuffer
        renderer.pushFrameBuffer(frameBuffer)

        glFramebufferTexture2D(
                GL_FRAMEBUFFER,
                GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D,
                renderTexture.glTextureName, 0
        )

        // The filter settings act on the texture bound to GL_TEXTURE_2D, so they rely on the bind
        // above.
        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_NEAREST
        )
        glTexParameteri(
                GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_NEAREST
        )

        glClearColor(1f, 1f, 1f, 0f) // clear with white
        glClearColor(0f, 1f, 0f, 1f) // clear with green
        glClear(GL_COLOR_BUFFER_BIT)
        // An incomplete framebuffer is only logged, and drawing continues.
        var status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger.log("DummyTextured.draw(), status=$status")
        }
        glViewport(
                0,
                0,
                renderTexture.width,
                renderTexture.height
        )

        renderer.setReady()

        // push projection to draw to rendered texture
        val engine = (stage as PixiStage).engine as GlRenderer
        // Kept so the on-screen projection can be put back after drawing offscreen.
        val saveProjection = engine.projectionMatrix
        projection = Matrices.createProjection()

        projection[0] = 2f / renderTexture.width
        projection[5] = -2f / renderTexture.height
        projection[12] = -1f
        projection[13] = 1f

        engine.projectionMatrix = projection

        val contentContainer = photoLand.contentContainer

        Transforms.multiply(
                contentContainer.worldTransform,
                contextTransform
        )
        engine.matrix = contextTransform
        engine.painter = null

        engine.renderDisplayObject(contentContainer)

        // Cleared so later on-screen drawing does not inherit the offscreen matrix.
        engine.matrix = null
        engine.painter = null

        // Teardown reverses setup: ready state, framebuffer, projection, then the viewport back to
        // the view size.
        engine.clearReady()
        engine.popFrameBuffer()
        engine.projectionMatrix = saveProjection
        GLES20.glViewport(
                0,
                0,
                engine.viewWidth,
                engine.viewHeight
        )
        isRendering = false
    }
}
