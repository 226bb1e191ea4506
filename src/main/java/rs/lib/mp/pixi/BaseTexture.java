/*
 * Holds what a texture source tracks for each texture: its name, size, filtering, scale and GL
 * name. A subclass makes the GL texture in doCreateGlTexture, and createGlTexture refuses to call
 * it once dispose has run. If the texture was registered with its source, dispose unregisters it;
 * TextureSource then queues the GL name for deletion and sets it back to -1.
 */
package rs.lib.mp.pixi;

/**
 * A texture as its texture source knows it: name, size, filtering and the GL name (-1 while
 * there is none). createGlTexture makes the GL texture through the subclass's doCreateGlTexture.
 */
public abstract class BaseTexture {
    private final TextureSource textureManager;
    private String name;
    /**
     * -1 means no GL texture. TextureSource.registerTexture queues a texture with -1 for loading,
     * and unregisterTexture resets the name to -1.
     */
    private int glTextureName = -1;
    private int width;
    private int height;
    /** 0 nearest, 1 linear, 2 mipmap. */
    private int filtering = 1;
    /** Scale of the pixels against the size the texture was drawn for. */
    private float hackScale = 1f;
    /**
     * Set by whoever registers the texture with its source (RenderTexture.setSize does). dispose
     * unregisters only while this is true.
     */
    private boolean registered;
    private boolean disposed;

    public BaseTexture(TextureSource textureManager) {
        this.textureManager = textureManager;
    }

    public abstract void doCreateGlTexture();

    public final void createGlTexture() {
        if (disposed) {
            throw new IllegalStateException("texture is disposed, name=" + name);
        }
        doCreateGlTexture();
    }

    /**
     * The flag is set first, so createGlTexture throws from now on. Clearing registered makes a
     * second dispose do nothing more.
     */
    public void dispose() {
        disposed = true;
        if (registered) {
            textureManager.unregisterTexture(this);
            registered = false;
        }
    }

    public final TextureSource getTextureManager() {
        return textureManager;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getGlTextureName() {
        return glTextureName;
    }

    public final void setGlTextureName(int glTextureName) {
        this.glTextureName = glTextureName;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getFiltering() {
        return filtering;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final float getHackScale() {
        return hackScale;
    }

    public final void setHackScale(float hackScale) {
        this.hackScale = hackScale;
    }

    public final boolean isRegistered() {
        return registered;
    }

    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
