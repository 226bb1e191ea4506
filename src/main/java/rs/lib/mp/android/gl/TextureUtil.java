/*
 * Copies an Android bitmap's pixels into a new heap ByteBuffer, wrapped as an RsBitmapImpl, and
 * logs the size when tracing is on.
 */
package rs.lib.mp.android.gl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import rs.lib.mp.Logger;
import rs.lib.mp.TraceFlags;
import rs.lib.mp.texture.bitmap.RsBitmap;
import rs.lib.mp.texture.bitmap.RsBitmapImpl;

public final class TextureUtil {
    private TextureUtil() {
    }

    /** Copies the Android bitmap's pixels into an RsBitmap; the Android bitmap is left as it is. */
    public static RsBitmap createRsBitmap(Bitmap bitmap, String name) {
        // Sized to the whole pixel data; for example, a 256x128 ARGB_8888 bitmap needs 131072
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        // The copy leaves the position at the end; rewinding lets readers start at the first byte.
        buffer.rewind();
        if (TraceFlags.enabled) {
            Logger.debug("createRsBitmap(), name=" + name + ", " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return new RsBitmapImpl(bitmap.getWidth(), bitmap.getHeight(), buffer);
    }
}
