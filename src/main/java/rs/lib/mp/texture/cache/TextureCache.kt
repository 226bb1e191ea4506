package rs.lib.mp.texture.cache

/** Textures shared between a renderer's users; the renderer only holds it (setTextureCache). */
class TextureCache
