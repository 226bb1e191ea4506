/*
 * Checks how TextureManager handles a texture's GL life: upload on bind, the reload queue, deletes
 * held back until the next frame, and loss of every name on invalidation. GlRecorder and its
 * GLUtils part record the parameters and uploads. Each test gets a fresh renderer and its manager.
 */
package rs.lib.mp.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.LibraryExample;
import gl.texture.GlRecorder;
import rs.lib.mp.pixi.RenderTexture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GlRecorder.class, GlRecorder.Utils.class})
public class TextureManagerTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private final TextureManager manager = renderer.getTextureManager();

    @After
    public void release() {
        renderer.releaseResources();
    }

    // A sized, registered RenderTexture waits in the reload queue until it is bound.
    private RenderTexture sizedTexture() {
        RenderTexture texture = new RenderTexture(manager);
        texture.setSize(16, 16);
        manager.registerTexture(texture);
        return texture;
    }

    @Test
    public void bitmapTextureIsUploadedReleasedReloadedAndDeleted() throws InterruptedException {
        SimpleTextureLoadTask load = new SimpleTextureLoadTask(renderer, "example/colour.png", true, -1);
        BitmapTexture texture = load.getBitmapTexture();
        load.start();
        // Frames are drawn until the load task reports finished.
        LibraryExample.drawUntil(renderer, load::isFinished);
        assertEquals(8, texture.getWidth());
        assertNotNull(texture.getBitmap());

        // Binding uploads the bitmap and gives a GL name; after the main looper idles, the texture
        // no longer holds its bitmap.
        assertTrue(manager.bindTexture(texture, 1, 0));
        int name = texture.getGlTextureName();
        assertTrue(GLES20.glIsTexture(name));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(texture.getBitmap());

        // Invalidation forgets the name (-1) without deleting it, and later frames load the bitmap
        // again.
        manager.invalidateTextures();
        assertEquals(-1, texture.getGlTextureName());
        LibraryExample.drawUntil(renderer, () -> texture.getBitmap() != null);
        // The texture then has a GL name different from the one it had before invalidation.
        renderer.unloadTextures();
        int reloaded = texture.getGlTextureName();
        assertNotEquals(name, reloaded);

        // Recycling keeps the GL texture until the next frame deletes it.
        manager.recycleTexture(texture);
        assertTrue(GLES20.glIsTexture(reloaded));
        renderer.onDrawFrame(null);
        assertFalse(GLES20.glIsTexture(reloaded));
    }

    @Test
    public void reloadQueueHoldsEachUnboundTextureOnce() {
        RenderTexture texture = sizedTexture();
        assertEquals(List.of(texture), manager.getReloadQueue());
        manager.bindTexture(texture, 0, 0);
        assertTrue(manager.getReloadQueue().isEmpty());
        // Recycling twice still queues the texture only once.
        manager.recycleTexture(texture);
        manager.recycleTexture(texture);
        assertEquals(List.of(texture), manager.getReloadQueue());
    }

    @Test
    public void deletedNamesWaitForTheNextFrameAndInvalidationDropsThem() {
        RenderTexture first = sizedTexture();
        RenderTexture second = sizedTexture();
        renderer.unloadTextures();
        int firstName = first.getGlTextureName();
        manager.recycleTexture(first);
        manager.recycleTexture(second);
        // Recycling clears the name and frame buffer to -1 at once, but holds both names until the
        // next frame deletes them.
        assertEquals(-1, first.getGlTextureName());
        assertEquals(-1, first.getFrameBuffer());
        assertEquals(2, manager.getDeletedTextureNames().size());
        renderer.onDrawFrame(null);
        assertFalse(GLES20.glIsTexture(firstName));
        assertTrue(manager.getDeletedTextureNames().isEmpty());

        manager.bindTexture(second, 0, 0);
        int secondName = second.getGlTextureName();
        manager.recycleTexture(second);
        // Invalidation drops the waiting names without deleting them, so secondName stays a
        // texture in the driver.
        manager.invalidateTextures();
        assertTrue(manager.getDeletedTextureNames().isEmpty());
        assertTrue(GLES20.glIsTexture(secondName));
    }

    @Test
    public void aRecreatedTextureGetsItsWrapAndFilteringAgain() {
        RenderTexture texture = sizedTexture();
        manager.bindTexture(texture, 1, 0);
        manager.invalidateTextures();
        // The recorder is cleared, so the parameters checked come only from the rebind after
        // invalidation.
        GlRecorder.reset();
        manager.bindTexture(texture, 1, 0);
        int name = texture.getGlTextureName();
        assertEquals(GLES20.GL_CLAMP_TO_EDGE, (int) GlRecorder.parameters.get(List.of(name, GLES20.GL_TEXTURE_WRAP_S)));
        assertEquals(GLES20.GL_LINEAR, (int) GlRecorder.parameters.get(List.of(name, GLES20.GL_TEXTURE_MIN_FILTER)));
    }

    @Test
    public void extraHeightUploadsTheBitmapInTheTexturesPixelFormat() throws InterruptedException {
        BitmapTexture texture = new BitmapTexture(manager, "example/colour.png", true, 16);
        texture.setPixelFormat(GLES20.GL_LUMINANCE);
        SimpleTextureLoadTask load = new SimpleTextureLoadTask(texture);
        load.start();
        LibraryExample.drawUntil(renderer, load::isFinished);
        GlRecorder.reset();
        manager.bindTexture(texture, 1, 0);
        // The second recorded upload is a sub-image (-1) in the GL_LUMINANCE set on the texture.
        assertEquals(List.of(-1, GLES20.GL_LUMINANCE), GlRecorder.images.get(1).subList(1, 3));
    }

    @Test
    public void subImageWaitsForItsOwnTexture() {
        RenderTexture other = sizedTexture();
        manager.bindTexture(other, 0, 0);
        BitmapTexture texture = new BitmapTexture(manager);
        manager.registerTexture(texture);
        GlRecorder.reset();
        // The texture has no GL name yet, so the next frame uploads nothing, not even into the
        // texture bound on unit 0.
        manager.updateSubImage(texture, 0, 0, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        renderer.onDrawFrame(null);
        assertTrue(GlRecorder.images.isEmpty());
    }
}
