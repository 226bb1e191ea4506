/*
 * Keeps an engine's textures in three lists that registerTexture and unregisterTexture maintain. A
 * texture is queued for loading only while its GL name is -1. Unregistering moves a live GL name
 * into deletedTextureNames and resets it, so each name is queued for deletion once.
 */
package rs.lib.mp.pixi

/**
 * The textures of one engine. A texture without a GL name waits in the reload queue (the unbound
 * textures) until it is bound; the GL names of recycled textures wait in deletedTextureNames
 * until the next frame deletes them.
 */
abstract class TextureSource(val engine: Engine) {
    val textures = ArrayList<BaseTexture>()
    val reloadQueue = ArrayList<BaseTexture>()
    val deletedTextureNames = ArrayList<Int>()

    /** Estimated MiB of the textures in GL. */
    var textureMemory = 0.0

    /** The live reload queue: binding a texture takes it out. */
    fun getUnbindTextures(): ArrayList<BaseTexture> = reloadQueue

    fun registerTexture(texture: BaseTexture) {
        // The contains checks mean a second registration adds nothing to either list.
        if (!textures.contains(texture)) textures.add(texture)
        if (texture.glTextureName == -1 && !reloadQueue.contains(texture)) reloadQueue.add(texture)
    }

    /** A disposed texture leaves the lists, and its GL name is queued for deletion. */
    fun unregisterTexture(texture: BaseTexture) {
        // Removing a texture the lists do not hold does nothing.
        textures.remove(texture)
        reloadQueue.remove(texture)
        if (texture.glTextureName != -1) {
            deletedTextureNames.add(texture.glTextureName)
            // Cleared after queueing, so a second unregister does not queue the same name again.
            texture.glTextureName = -1
        }
    }
}
