/*
 * Wraps a pixel ByteBuffer as an RsBitmap of a given width and height; getBuffer and
 * getPixelBuffer return the same buffer until release drops it.
 */
package rs.lib.mp.texture.bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.mp.TraceFlags;
import rs.lib.mp.Logger;

/** An RsBitmap over a heap byte buffer: 4 bytes a pixel (RGBA), or 1 for an alpha or luminance map. */
public class RsBitmapImpl extends RsBitmap {
    private ByteBuffer pixelBuffer;

    public RsBitmapImpl(int width, int height, ByteBuffer pixelBuffer) {
        super(width, height);
        this.pixelBuffer = pixelBuffer;
    }

    public final ByteBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    @Override
    public Buffer getBuffer() {
        return pixelBuffer;
    }

    @Override
    public void release(String name) {
        if (TraceFlags.enabled) {
            Logger.debug("RsBitmap.release(), name=" + name);
        }
        // From here on both getters return null; the name is used only for the trace log.
        pixelBuffer = null;
    }
}
