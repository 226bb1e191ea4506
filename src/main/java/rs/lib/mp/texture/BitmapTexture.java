/*
 * Holds an RsBitmap for a GL texture, uploads its pixels into a new GL texture, then lets the
 * bitmap go. A bitmap enters through setBitmap, either directly, from an Android Bitmap, or from a
 * load task whose builder the path and resource-id constructors install; setBitmap copies its size
 * into the texture, registers the texture with its manager and fires onReload. doCreateGlTexture
 * uploads the pixels, padding the texture up to extraHeight when one is set, and ends by calling
 * releaseBitmap. Which of path, context and resourceId are set decides how the bitmap is released,
 * so every method that sets a new source resets the other two.
 */
package rs.lib.mp.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.Logger;
import rs.lib.mp.android.gl.TextureUtil;

public class BitmapTexture extends GlTexture {
    /**
     * Pixels waiting for upload; null once the release task posted by releaseBitmap has run.
     */
    private rs.lib.mp.texture.bitmap.RsBitmap bitmap;

    private String path;

    private Context context;

    /**
     * -1 means no Android resource; a release by resource id needs both this and context.
     */
    private int resourceId = -1;

    /**
     * -1 means no padding; otherwise the full GL texture height, with the bitmap in its top rows.
     */
    private int extraHeight = -1;

    /**
     * Passed with path to BitmapLoader.releaseByPath so the release is looked up in the same place
     * the bitmap was loaded from.
     */
    private boolean isAssetsPath;

    @Override
    public void dispose() {
        // A second dispose only logs, so the bitmap is not released twice.
        if (isDisposed()) {
            Logger.info("texture is already disposed, skipped, path=" + path);
            return;
        }
        releaseBitmap();
        super.dispose();
    }

    @Override
    public void doCreateGlTexture() {
        // Precondition: setBitmap must have supplied a bitmap since the last upload, because the
        // upload ends by releasing it.
        rs.lib.mp.texture.bitmap.RsBitmap bitmap = this.bitmap;
        if (bitmap == null) {
            throw new IllegalStateException("Required value was null.");
        }
        if (rs.lib.mp.pixi.DebugFlags.isEnabled()) {
            Logger.debug("buildGlTextureFromRsBitmap(), path=" + path + ", texture.repeatMode=" + getRepeatMode() + ", filtering=" + getFiltering() + ", name=" + getName());
        }
        // glGenTextures writes the new name into this one-element array.
        int[] texture = {0};
        GLES20.glGenTextures(1, texture, 0);
        setGlTextureName(texture[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getGlTextureName());
        if (rs.lib.mp.TraceFlags.enabled) {
            rs.lib.mp.trace.GlTrace.log("glBindTexture(), texture.path=" + path + " width=" + getWidth() + ", height=" + getHeight());
        }
        // Without padding the bitmap is uploaded whole, at width by height.
        if (extraHeight == -1) {
            int pixelFormat = getPixelFormat();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat, getWidth(), getHeight(), 0, pixelFormat, GLES20.GL_UNSIGNED_BYTE, bitmap.getBuffer());
        } else {
            // A mismatch is only logged; the upload below still copies originalHeight rows.
            if (getOriginalHeight() != bitmap.height) {
                Logger.info("height != originalHeight");
            }
            // A padded height smaller than the bitmap would cut rows off, so it is raised to
            // originalHeight and reported. For example, originalHeight 300 and extraHeight 256
            // become extraHeight 300.
            if (extraHeight < getOriginalHeight()) {
                extraHeight = getOriginalHeight();
                rs.lib.mp.ErrorReporter.Companion.put("height", getHeight());
                rs.lib.mp.ErrorReporter.Companion.put("extraHeight", extraHeight);
                rs.lib.mp.ErrorReporter.Companion.report(new IllegalStateException("extraHeight < height"));
            }
            // Allocate the taller texture first, then upload the bitmap into its top part
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, getPixelFormat(), getWidth(), extraHeight, 0, getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, null);
            // Rows from originalHeight down to extraHeight keep whatever the null-data allocation
            // left, which GL leaves undefined.
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, getWidth(), getOriginalHeight(), getPixelFormat(), GLES20.GL_UNSIGNED_BYTE, bitmap.getBuffer());
        }
        if (rs.lib.mp.TraceFlags.enabled) {
            rs.lib.mp.trace.GlTrace.log("glTexImage2D(), texture width=" + getWidth() + ", height=" + getHeight());
        }
        // The freshly uploaded image has no mipmaps yet.
        setMipMapGenerated(false);
        // The GL texture now holds the pixels, so the CPU copy is given up.
        releaseBitmap();
    }

    public final rs.lib.mp.texture.bitmap.RsBitmap getBitmap() {
        return bitmap;
    }

    public final Context getContext() {
        return context;
    }

    public final int getExtraHeight() {
        return extraHeight;
    }

    public final String getPath() {
        return path;
    }

    public final int getResourceId() {
        return resourceId;
    }

    public final boolean isAssetsPath() {
        return isAssetsPath;
    }

    /**
     * The release runs later on the main thread, and ReleaseTask reads path, context and
     * resourceId when it runs, not when it is posted. It releases by path first, then by resource
     * id, and releases the bitmap under the texture name when no source is set.
     */
    public final void releaseBitmap() {
        final class ReleaseTask extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                invokeRelease();
                return Unit.INSTANCE;
            }

            public final void invokeRelease() {
                rs.lib.mp.texture.bitmap.RsBitmap bitmap = getBitmap();
                // An earlier posted task may already have cleared the bitmap; this one then does
                // nothing.
                if (bitmap == null) {
                    return;
                }
                setBitmap(null);
                // No loader source, so the texture owns the bitmap and releases it under its name.
                // This covers bitmaps given through setRsBitmapAndResetPath, selectAndroidBitmap
                // or the RsBitmap constructor.
                if (getPath() == null && getContext() == null && getResourceId() == -1) {
                    String name = getName();
                    if (name == null) {
                        throw new IllegalStateException("Required value was null.");
                    } else {
                        bitmap.release(name);
                        return;
                    }
                }
                String path = getPath();
                if (path != null) {
                    rs.lib.mp.android.bitmap.BitmapLoader.Companion.releaseByPath(path, isAssetsPath());
                } else if (getContext() != null && getResourceId() != -1) {
                    rs.lib.mp.android.bitmap.BitmapLoader.Companion.releaseByResourceId(getResourceId());
                } else {
                    // Reached when path is null and only one of context and resourceId is set, for
                    // example resourceId 5 with no context.
                    throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + getResourceId());
                }
            }

            ReleaseTask() {
                super(0);
            }
        }
        rs.lib.mp.Platform.getMainThread().post(new ReleaseTask());
    }

    /**
     * Needs a name because the converted bitmap is created and later released under it. The source
     * fields are reset only after setBitmap, so onReload listeners still see the previous path,
     * context and resourceId.
     */
    public final void selectAndroidBitmap(Bitmap androidBitmap) {
        String name = getName();
        if (name == null) {
            throw new IllegalStateException("Required value was null.");
        }
        setBitmap(TextureUtil.createRsBitmap(androidBitmap, name));
        path = null;
        context = null;
        resourceId = -1;
    }

    /**
     * Null only clears the field and leaves the size and registration unchanged. With padding the
     * reported height becomes extraHeight: a 512x300 bitmap with extraHeight 512 gives
     * originalHeight 300 and height 512. Registration happens only once.
     */
    public final void setBitmap(rs.lib.mp.texture.bitmap.RsBitmap value) {
        bitmap = value;
        if (bitmap == null) {
            return;
        }
        setWidth(value.width);
        setHeight(value.height);
        setReadyToCreateGlTexture(true);
        if (extraHeight > getHeight()) {
            setOriginalHeight(getHeight());
            setHeight(extraHeight);
        }
        if (!isRegistered()) {
            getTextureManager().registerTexture(this);
            setRegistered(true);
        }
        getOnReload().dispatch(null);
    }

    /**
     * Takes effect at the next setBitmap and upload, not on an already uploaded texture.
     */
    public final void setExtraHeight(int value) {
        extraHeight = value;
    }

    /**
     * Keeps path so the bitmap is later released through BitmapLoader by path.
     */
    public final void setRsBitmap(rs.lib.mp.texture.bitmap.RsBitmap source, String path, boolean isAssetsPath) {
        if (path == null) {
            throw new IllegalStateException("path is null");
        }
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        context = null;
        resourceId = -1;
        setBitmap(source);
    }

    /**
     * Clears every source so the bitmap is later released under the texture name.
     */
    public final void setRsBitmapAndResetPath(rs.lib.mp.texture.bitmap.RsBitmap source) {
        path = null;
        context = null;
        resourceId = -1;
        setBitmap(source);
    }

    public BitmapTexture(TextureManager manager) {
        super(manager);
    }

    /**
     * The path also becomes the texture name.
     */
    public BitmapTexture(TextureManager manager, String path, boolean isAssetsPath, int extraHeight) {
        this(manager);

        this.path = path;
        setName(path);
        this.isAssetsPath = isAssetsPath;
        this.extraHeight = extraHeight;
        setLoadTaskBuilder(new SimpleTextureLoadTask.SimpleTextureLoadTaskBuilder(this));
    }

    public BitmapTexture(TextureManager manager, Context context, int resourceId, int extraHeight) {
        this(manager);
        this.context = context;
        this.resourceId = resourceId;
        this.extraHeight = extraHeight;
        setLoadTaskBuilder(new SimpleTextureLoadTask.SimpleTextureLoadTaskBuilder(this));
    }

    public BitmapTexture(TextureManager manager, rs.lib.mp.texture.bitmap.RsBitmap source) {
        this(manager);
        setBitmap(source);
    }

    public BitmapTexture(TextureManager manager, Bitmap bitmap) {
        this(manager);
        selectAndroidBitmap(bitmap);
    }
}
