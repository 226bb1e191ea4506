/*
 * Describes decoded pixels by size and buffer for upload with glTexImage2D; subclasses supply the
 * buffer and its release.
 */
package rs.lib.mp.texture.bitmap;

import java.nio.Buffer;

/** Pixels ready for glTexImage2D, width by height. */
public abstract class RsBitmap {
    public int width;
    public int height;

    public RsBitmap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The pixels, row after row; null once released. */
    public abstract Buffer getBuffer();

    /** Drops the pixels; name says whose they were, for the log. */
    public abstract void release(String name);
}
