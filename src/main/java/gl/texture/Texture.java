/*
 * Creates and owns one GL 2D texture, filled from a decoded image file or asset, filled from a
 * caller's byte buffer, or left empty at a chosen precision. Each constructor sets size, bytes per
 * pixel, format and data type, then calls upload. upload generates the GL name, sends the pixels,
 * applies filtering, mipmap and wrap settings from the flag bits, and unbinds. After upload the
 * format field holds the pixel format, not the sized one passed to GL. The GL calls need a current
 * context on the calling thread, and delete frees the name.
 */
package gl.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.mp.Logger;
import kotlin.text.StringsKt;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.trace.GlTrace;

public final class Texture {
    public static final TextureCompanion companion = new TextureCompanion();

    private int bytesPerPixel;

    private int dataType;

    private String filePath;

    private int flags;

    private int target;

    private int[] textureId;

    private int width;

    private int height;

    private int internalFormat;

    public Texture(Context context, String filePath, int flags) {
        try {
            InputStream stream;
            this.textureId = new int[]{0};
            this.target = GLES20.GL_TEXTURE_2D;
            this.dataType = GLES20.GL_UNSIGNED_BYTE;
            this.filePath = filePath;
            this.flags = flags;
            if (StringsKt.startsWith(filePath, "assets://", false)) {
                String relativePath = StringsKt.removePrefix(filePath, "assets://");
                stream = context.getAssets().open(relativePath);
            } else {
                File file = new File(filePath);
                // A missing file is reported and construction ends early, leaving no GL texture,
                // an id of 0 and a 0x0 size.
                if (!file.isFile()) {
                    ErrorReporter.Companion.put("filePath", filePath);
                    ErrorReporter.Companion.report(new IllegalStateException("IMPORTANT! Texture file missing"));
                    return;
                }
                stream = new FileInputStream(file);
            }
            try {
                uploadBitmap(decodeBitmap(stream), flags);
            } finally {
                // The stream is closed whether decoding and upload succeed or throw.
                stream.close();
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers see it without this constructor
            // declaring it.
            throw rethrow(e);
        }
    }

    private final void uploadBitmap(Bitmap bitmap, int textureFlags) {
        // A failed decode yields null; it is logged and no GL texture is made, so the id stays 0.
        if (bitmap == null) {
            Logger.error("Couldn't find " + this.filePath + " texture");
            return;
        }
        this.target = GLES20.GL_TEXTURE_2D;
        this.dataType = GLES20.GL_UNSIGNED_BYTE;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bytesPerPixel = 4;
        this.internalFormat = GLES20.GL_RGBA;
        // Bitmap configs other than ALPHA_8 and RGB_565 are uploaded as RGBA at 4 bytes per pixel.
        if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            this.internalFormat = GLES20.GL_LUMINANCE;
            this.bytesPerPixel = 1;
        } else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            this.internalFormat = GLES20.GL_RGB565;
            this.bytesPerPixel = 3;
        }
        ByteBuffer pixels = ByteBuffer.allocate(this.width * this.height * 4);
        bitmap.copyPixelsToBuffer(pixels);
        ((Buffer) pixels).rewind();
        upload(pixels, textureFlags);
    }

    /**
     * Blank texture
     */
    public Texture(Context context, int w, int h, int bytesPerPixel, int textureFlags, int internalPrecision) {
        this.textureId = new int[]{0};
        this.target = GLES20.GL_TEXTURE_2D;
        this.dataType = GLES20.GL_UNSIGNED_BYTE;
        this.filePath = "";
        this.flags = textureFlags;
        this.width = w;
        this.height = h;
        this.bytesPerPixel = bytesPerPixel;
        // GL_RG8 is the preset for 2 components at 8-bit precision, whose branch breaks out
        // without assigning.
        int format = GLES30.GL_RG8;
        switch (bytesPerPixel) {
            case 1:
                // internalPrecision 1 picks 16-bit float formats, 2 picks 32-bit float formats,
                // and any other value picks 8-bit ones; for example, 3 components with precision 1
                // gives GL_RGB16F.
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        format = GLES30.GL_R8;
                        break;
                    } else {
                        format = GLES30.GL_R32F;
                        break;
                    }
                } else {
                    format = GLES30.GL_R16F;
                    break;
                }
            case 2:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        break;
                    } else {
                        format = GLES30.GL_RG32F;
                        break;
                    }
                } else {
                    format = GLES30.GL_RG16F;
                    break;
                }
            case 3:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        format = GLES20.GL_RGB;
                        break;
                    } else {
                        format = GLES30.GL_RGB32F;
                        break;
                    }
                } else {
                    format = GLES30.GL_RGB16F;
                    break;
                }
            case 4:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        format = GLES20.GL_RGBA;
                        break;
                    } else {
                        format = GLES30.GL_RGBA32F;
                        break;
                    }
                } else {
                    format = GLES30.GL_RGBA16F;
                    break;
                }
            default:
                // Only 1 to 4 components are accepted.
                throw new IllegalArgumentException("Wrong components number = " + bytesPerPixel);
        }
        this.internalFormat = format;
        // Float formats get GL_FLOAT as the data type, so the type of the empty upload matches the
        // sized format.
        this.dataType = (internalPrecision == 1 || internalPrecision == 2) ? GLES20.GL_FLOAT : GLES20.GL_UNSIGNED_BYTE;
        // A null pixel buffer makes GL allocate storage of this size without filling it.
        upload(null, textureFlags);
    }

    /**
     * Texture with ByteBuffer
     */
    public Texture(Context context, int w, int h, int bytesPerPixel, ByteBuffer ib, int flags) {
        this.textureId = new int[]{0};
        this.target = GLES20.GL_TEXTURE_2D;
        this.dataType = GLES20.GL_UNSIGNED_BYTE;
        this.filePath = "";
        this.flags = flags;
        this.width = w;
        this.height = h;
        this.bytesPerPixel = bytesPerPixel;
        // 1 to 4 components map to R8, RG8, RGB and RGBA with unsigned bytes; any other count
        // gives -1 and an IllegalArgumentException.
        int format = bytesPerPixel != 1 ? bytesPerPixel != 2 ? bytesPerPixel != 3 ? bytesPerPixel != 4 ? -1 : GLES20.GL_RGBA : GLES20.GL_RGB : GLES30.GL_RG8 : GLES30.GL_R8;
        if (format != -1) {
            this.internalFormat = format;
            upload(ib, flags);
            return;
        }
        throw new IllegalArgumentException("Wrong components number = " + bytesPerPixel);
    }

    private final void upload(ByteBuffer pixels, int flags) {
        // the sized format goes to GL as internal format, the field keeps the matching pixel format
        int sizedFormat = this.internalFormat;
        // Sized formats are reduced to their base format for the pixel-format argument; for
        // example, GL_RGBA16F goes to GL as the internal format with GL_RGBA as the format.
        // Unsized ones such as GL_RGB, GL_RGBA, GL_LUMINANCE and GL_RGB565 fall through unchanged.
        switch (sizedFormat) {
            case GLES30.GL_R8:
            case GLES30.GL_R16F:
            case GLES30.GL_R32F:
                this.internalFormat = GLES30.GL_RED;
                break;
            case GLES30.GL_RG8:
            case GLES30.GL_RG16F:
            case GLES30.GL_RG32F:
                this.internalFormat = GLES30.GL_RG;
                break;
            case GLES30.GL_RGB16F:
            case GLES30.GL_RGB32F:
                this.internalFormat = GLES20.GL_RGB;
                break;
            case GLES30.GL_RGBA16F:
            case GLES30.GL_RGBA32F:
                this.internalFormat = GLES20.GL_RGBA;
                break;
            default:
                break;
        }
        GLES20.glGenTextures(1, this.textureId, 0);
        GLES20.glBindTexture(this.target, this.textureId[0]);
        GLES20.glTexImage2D(this.target, 0, sizedFormat, this.width, this.height, 0, this.internalFormat, this.dataType, pixels);
        // Bit 8 turns on mipmaps. With it, bit 2 chooses linear magnification with nearest mip
        // selection, otherwise bit 1 chooses nearest filtering, otherwise trilinear filtering is
        // used.
        if ((flags & 8) != 0) {
            if ((flags & 2) != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
            } else if ((flags & 1) != 0) {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
            } else {
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            }
            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
            // Mipmaps are generated after the level-0 image is set, while the texture is still
            // bound.
            GLES20.glGenerateMipmap(this.target);
            // Bit 32 adds anisotropic filtering at the device maximum capped at 8, and it is read
            // only when bit 8 is set.
            if ((flags & 32) != 0) {
                float[] anisotropic = new float[1];
                GLES20.glGetFloatv(GLES11Ext.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, anisotropic, 0);
                GLES20.glTexParameterf(this.target, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(anisotropic[0], 8.0f));
            }
        } else if ((flags & 1) != 0) {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        } else {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        // Bit 16 clamps coordinates to the edge on both axes; otherwise they repeat.
        if ((flags & 16) != 0) {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(this.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        // Unbinding leaves no texture bound on the active unit once construction ends.
        GLES20.glBindTexture(this.target, 0);
        GlTrace.log("Texture.load()");
    }

    /**
     * Bind texture
     */
    public final void bindToUnit(int unit) {
        // unit counts from GL_TEXTURE0, and the active unit stays switched afterwards.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(this.target, this.textureId[0]);
    }

    /**
     * Check if texture is valid
     */
    public final void checkValid() {
        // Only logs; callers carry on even when the id is not a texture, such as after delete or a
        // failed load.
        if (!GLES20.glIsTexture(this.textureId[0])) {
            Logger.error("Not a texture");
        }
    }

    /**
     * Generate mip map
     */
    public final void generateMipmap() {
        // Binding goes through unit 0, which stays the active unit afterwards.
        bindToUnit(0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    public final int getBytesPerPixel() {
        return this.bytesPerPixel;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getTextureHeight() {
        return this.height;
    }

    public final int getTextureId() {
        return this.textureId[0];
    }

    public final int getMemorySize() {
        int components = this.bytesPerPixel;
        // GL_RGB565 is counted as 2 bytes per pixel, whatever bytesPerPixel holds.
        if (this.internalFormat == GLES20.GL_RGB565) {
            components = 2;
        }
        int size = this.width * this.height * components;
        // With mipmaps, the sides are rounded up to powers of two and every halved level down to
        // 1x1 is added. For 100x50 at 4 bytes, the base is 20000, then 128x64 halves to 64x32,
        // 32x16, 16x8, 8x4, 4x2, 2x1 and 1x1, adding 10924 for a total of 30924.
        if ((this.flags & 8) != 0) {
            int w = MathUtils.companion.nextPowerOfTwo(this.width);
            int h = MathUtils.companion.nextPowerOfTwo(this.height);
            while (true) {
                if (w == 1 && h == 1) {
                    break;
                }
                // Each side stops halving at 1, so a non-square texture keeps adding levels until
                // both sides reach 1.
                w = Math.max(w / 2, 1);
                h = Math.max(h / 2, 1);
                size += w * h * components;
            }
        }
        return size;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getTextureWidth() {
        return this.width;
    }

    /**
     * Delete texture
     */
    public final void delete() {
        GLES20.glDeleteTextures(1, this.textureId, 0);
        // The id is zeroed so that later getTextureId calls return 0 instead of a freed name.
        this.textureId[0] = 0;
    }

    private final Bitmap decodeBitmap(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Turning off premultiplication on API 19 and above keeps the color channels
            // unmultiplied by alpha in the uploaded pixels.
            options.inPremultiplied = false;
        }
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception leaves without a throws declaration;
        // the RuntimeException return type lets callers write throw rethrow(e) to end the flow.
        throw (T) thrown;
    }

    public static final class TextureCompanion {
        private TextureCompanion() {
        }
    }
}
