package rs.lib.mp.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import rs.lib.mp.pixi.RenderTexture;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private final TextureManager manager = renderer.getTextureManager();

    @After
    public void release() {
        renderer.releaseResources();
    }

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
        LibraryExample.drawUntil(renderer, load::isFinished);
        assertEquals(8, texture.getWidth());
        assertNotNull(texture.getBitmap());

        assertTrue(manager.bindTexture(texture, 1, 0));
        int name = texture.getGlTextureName();
        assertTrue(GLES20.glIsTexture(name));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(texture.getBitmap());

        manager.invalidateTextures();
        assertEquals(-1, texture.getGlTextureName());
        LibraryExample.drawUntil(renderer, () -> texture.getBitmap() != null);
        renderer.unloadTextures();
        int reloaded = texture.getGlTextureName();
        assertNotEquals(name, reloaded);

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
        assertEquals(-1, first.getGlTextureName());
        assertEquals(-1, first.getFrameBuffer());
        assertEquals(2, manager.getDeletedTextureNames().size());
        renderer.onDrawFrame(null);
        assertFalse(GLES20.glIsTexture(firstName));
        assertTrue(manager.getDeletedTextureNames().isEmpty());

        manager.bindTexture(second, 0, 0);
        int secondName = second.getGlTextureName();
        manager.recycleTexture(second);
        manager.invalidateTextures();
        assertTrue(manager.getDeletedTextureNames().isEmpty());
        assertTrue(GLES20.glIsTexture(secondName));
    }
}
