package gl.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import rs.lib.mp.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import rs.lib.mp.ErrorReporter;
import rs.lib.mp.trace.GlTrace;

public final class Texture {
    public static final TextureCompanion companion = new TextureCompanion(null);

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
            this.target = 3553;
            this.dataType = 5121;
            this.filePath = filePath;
            this.flags = flags;
            if (StringsKt.startsWith(filePath, "assets://", false)) {
                String relativePath = StringsKt.removePrefix(filePath, "assets://");
                stream = context.getAssets().open(relativePath);
            } else {
                File file = new File(filePath);
                if (!file.isFile()) {
                    ErrorReporter.Companion.put("filePath", filePath);
                    ErrorReporter.Companion.report(new IllegalStateException("IMPORTANT! Texture file missing"));
                    return;
                }
                FileInputStream fileInputStream = new FileInputStream(file);
                stream = fileInputStream;
            }
            try {
                uploadBitmap(decodeBitmap(stream), flags);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * A null bitmap only logs an error and creates no GL texture.
     */
    private final void uploadBitmap(Bitmap bitmap, int textureFlags) {
        if (bitmap == null) {
            Logger.error("Couldn't find " + this.filePath + " texture");
            return;
        }
        this.target = 3553;
        this.dataType = 5121;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bytesPerPixel = 4;
        this.internalFormat = 6408;
        if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            this.internalFormat = 6409;
            this.bytesPerPixel = 1;
        } else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            this.internalFormat = 36194;
            this.bytesPerPixel = 3;
        }
        // Sized at 4 bytes per pixel whatever the bitmap config.
        ByteBuffer allocate = ByteBuffer.allocate(this.width * this.height * 4);
        bitmap.copyPixelsToBuffer(allocate);
        ((Buffer) allocate).rewind();
        // Rewinding matters because the copy advances the position and the upload reads from the
        // current position.
        upload(allocate, textureFlags);
    }

    /**
     * Blank texture
     */
    public Texture(Context context, int w, int h, int bytesPerPixel, int textureFlags, int internalPrecision) {
        this.textureId = new int[]{0};
        this.target = 3553;
        this.dataType = 5121;
        this.filePath = "";
        this.target = 3553;
        this.flags = textureFlags;
        this.width = w;
        this.height = h;
        this.bytesPerPixel = bytesPerPixel;
        int i = 33323;
        switch (bytesPerPixel) {
            case 1:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        i = 33321;
                        break;
                    } else {
                        i = 33326;
                        break;
                    }
                } else {
                    i = 33325;
                    break;
                }
            case 2:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        break;
                    } else {
                        i = 33328;
                        break;
                    }
                } else {
                    i = 33327;
                    break;
                }
            case 3:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        i = 6407;
                        break;
                    } else {
                        i = 34837;
                        break;
                    }
                } else {
                    i = 34843;
                    break;
                }
            case 4:
                if (internalPrecision != 1) {
                    if (internalPrecision != 2) {
                        i = 6408;
                        break;
                    } else {
                        i = 34836;
                        break;
                    }
                } else {
                    i = 34842;
                    break;
                }
            default:
                throw new IllegalArgumentException("Wrong components number = " + bytesPerPixel);
        }
        this.internalFormat = i;
        this.dataType = (internalPrecision == 1 || internalPrecision == 2) ? 5126 : 5121;
        // Null pixels allocate storage without initial contents.
        upload(null, textureFlags);
    }

    /**
     * Texture with ByteBuffer
     */
    public Texture(Context context, int w, int h, int bytesPerPixel, ByteBuffer ib, int flags) {
        this.textureId = new int[]{0};
        this.target = 3553;
        this.dataType = 5121;
        this.filePath = "";
        this.target = 3553;
        this.dataType = 5121;
        this.flags = flags;
        this.width = w;
        this.height = h;
        this.bytesPerPixel = bytesPerPixel;
        // 1 to 4 bytes map to single-channel, two-channel, RGB and RGBA formats; any other count
        // throws, and no texture is created.
        int format = bytesPerPixel != 1 ? bytesPerPixel != 2 ? bytesPerPixel != 3 ? bytesPerPixel != 4 ? -1 : 6408 : 6407 : 33323 : 33321;
        if (format != -1) {
            this.internalFormat = format;
            upload(ib, flags);
            return;
        }
        throw new IllegalArgumentException("Wrong components number = " + bytesPerPixel);
    }

    private final void upload(ByteBuffer pixels, int flags) {
        // the sized format goes to GL as internal format, the field keeps the matching pixel format
        int i = this.internalFormat;
        switch (i) {
            case 33321:
            case 33325:
            case 33326:
                this.internalFormat = 6403;
                break;
            case 33323:
            case 33327:
            case 33328:
                this.internalFormat = 33319;
                break;
            case 34843:
            case 34837:
                this.internalFormat = 6407;
                break;
            case 34842:
            case 34836:
                this.internalFormat = 6408;
                break;
            default:
                break;
        }
        GLES20.glGenTextures(1, this.textureId, 0);
        GLES20.glBindTexture(this.target, this.textureId[0]);
        GLES20.glTexImage2D(this.target, 0, i, this.width, this.height, 0, this.internalFormat, this.dataType, pixels);
        // Flag 8 enables mipmaps. With it, flag 2 gives linear magnification with nearest-mip
        // minification, flag 1 gives nearest filtering, and the default is trilinear. Without
        // mipmaps, flag 1 gives nearest filtering and otherwise linear.
        if ((flags & 8) != 0) {
            if ((flags & 2) != 0) {
                GLES20.glTexParameteri(this.target, 10240, 9729);
                GLES20.glTexParameteri(this.target, 10241, 9985);
            } else if ((flags & 1) != 0) {
                GLES20.glTexParameteri(this.target, 10240, 9728);
                GLES20.glTexParameteri(this.target, 10241, 9984);
            } else {
                GLES20.glTexParameteri(this.target, 10240, 9729);
                GLES20.glTexParameteri(this.target, 10241, 9987);
            }
            GLES20.glHint(33170, 4353);
            // Mip levels are built from level 0 just uploaded, so this must follow glTexImage2D.
            GLES20.glGenerateMipmap(this.target);
            if ((flags & 32) != 0) {
                // Flag 32 takes effect only together with flag 8: it uses the device maximum
                // anisotropy, capped at 8.
                float[] anisotropic = new float[1];
                GLES20.glGetFloatv(34047, anisotropic, 0);
                GLES20.glTexParameterf(this.target, 34046, Math.min(anisotropic[0], (float) 8.0f));
            }
        } else if ((flags & 1) != 0) {
            GLES20.glTexParameteri(this.target, 10240, 9728);
            GLES20.glTexParameteri(this.target, 10241, 9728);
        } else {
            GLES20.glTexParameteri(this.target, 10240, 9729);
            GLES20.glTexParameteri(this.target, 10241, 9729);
        }
        // Flag 16 clamps both axes to the edge; otherwise coordinates repeat.
        if ((flags & 16) != 0) {
            GLES20.glTexParameteri(this.target, 10242, 33071);
            GLES20.glTexParameteri(this.target, 10243, 33071);
        } else {
            GLES20.glTexParameteri(this.target, 10242, 10497);
            GLES20.glTexParameteri(this.target, 10243, 10497);
        }
        // Leaves the active unit with no 2D texture bound.
        GLES20.glBindTexture(this.target, 0);
        GlTrace.log("Texture.load()");
    }

    /**
     * Bind texture
     */
    public final void bindToUnit(int i) {
        // i counts from GL_TEXTURE0, and the active unit stays switched afterwards.
        GLES20.glActiveTexture(33984 + i);
        GLES20.glBindTexture(this.target, this.textureId[0]);
    }

    /**
     * Check if texture is valid
     */
    public final void checkValid() {
        if (!GLES20.glIsTexture(this.textureId[0])) {
            Logger.error("Not a texture");
        }
    }

    /**
     * Generate mip map
     */
    public final void generateMipmap() {
        // Leaves unit 0 active with this texture bound.
        bindToUnit(0);
        GLES20.glGenerateMipmap(3553);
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

    /**
     * RGB565 textures are counted as 2 bytes per pixel even though bytesPerPixel reports 3. With
     * mipmaps the chain is estimated from the next powers of two down to 1x1. For example, 300x200
     * RGBA is 240000 base bytes plus 256x128 … 1x1 = 43691 pixels × 4, giving 414764.
     */
    public final int getMemorySize() {
        int components = this.bytesPerPixel;
        if (this.internalFormat == 36194) {
            components = 2;
        }
        int size = this.width * this.height * components;
        if ((this.flags & 8) != 0) {
            int w = MathUtils.companion.nextPowerOfTwo(this.width);
            int h = MathUtils.companion.nextPowerOfTwo(this.height);
            while (true) {
                if (w == 1 && h == 1) {
                    break;
                }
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
        // The id is zeroed, so later binds use texture 0.
        this.textureId[0] = 0;
    }

    private final Bitmap decodeBitmap(InputStream inputStream) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= 19) {
            // Keeps straight alpha, so colour channels are not multiplied by alpha; this option
            // exists only from API 19.
            options.inPremultiplied = false;
        }
        // Returns null when the stream cannot be decoded.
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        return bitmap;
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the original exception escapes unchanged. The
        // return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

    public static final class TextureCompanion {
        private TextureCompanion() {
        }

        public /* synthetic */ TextureCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
