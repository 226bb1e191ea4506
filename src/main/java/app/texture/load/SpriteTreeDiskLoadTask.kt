/*
 * Loads a sprite tree from a pair of files that share one base path: a PNG texture and a binary
 * page read into a Page. doInit adds one load task per file. doFinish then either disposes the
 * texture on failure, or wraps the page in a PageDobTree and sets a SpriteTree of texture and tree
 * as child.
 */
package app.texture.load

import app.atlas.bin.ObjectLoadTask
import app.atlas.bin.Page
import java.nio.ByteBuffer
import rs.lib.mp.texture.BitmapTexture
import rs.lib.mp.texture.SimpleTextureLoadTask
import rs.lib.mp.texture.TextureLoadTask
import rs.lib.mp.texture.TextureManager
import rs.lib.mp.pixi.Engine
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.tree.DobTree
import rs.lib.mp.tree.PageDobTree

class SpriteTreeDiskLoadTask @JvmOverloads constructor(renderer: Engine, private val path: String, private val fromAssets: Boolean = true) :
    RendererBoundTask(renderer) {

    /**
     * Both lateinit fields are assigned only in doInit, after the disposed check.
     */
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: ObjectLoadTask<Page>

    private var dobTree: DobTree? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isStarted()) return
        // The texture object was created in doInit even if its load failed, so it is disposed
        // here.
        if (!isSuccess()) {
            textureLoadTask.texture.dispose()
            return
        }
        val root = checkNotNull(dobTreeTask.result)
        val dobTree = PageDobTree(root)
        this.dobTree = dobTree

        val texture = textureLoadTask.texture
        texture.setFiltering(2)

        child = SpriteTree(texture, dobTree)
    }

    override fun doInit() {
        // Cancels before building any subtask when the renderer is already disposed.
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        val texturePath = "$path.png"
        val dobPath = "$path.bin"

        val texture = BitmapTexture((renderer.getTextureManagerBase() as TextureManager), texturePath, fromAssets, -1)
        val texLoadTask = SimpleTextureLoadTask(texture)
        add(texLoadTask)
        textureLoadTask = texLoadTask

        val dobLoadTask = ObjectLoadTask<Page>(dobPath, fromAssets, BufferDecoder())
        add(dobLoadTask)
        dobTreeTask = dobLoadTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    class BufferDecoder : ObjectLoadTask.Parser<Page> {
        override fun parse(buffer: ByteBuffer?): Page {
            // checkNotNull throws IllegalStateException when no buffer is given.
            return Page.factory.getRootAsPage(checkNotNull(buffer))
        }
    }
}
