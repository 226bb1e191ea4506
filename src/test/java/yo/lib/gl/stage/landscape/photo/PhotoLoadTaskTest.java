/*
 * Loads photo landscapes with PhotoLoadTask, either from a local folder or downloaded from a
 * LandscapeServer into a temporary folder. It checks the textures and alpha mask the task makes
 * and the water mask box it records. It also covers the offscreen render of a DummyTexturedDob,
 * remaking GL objects after a new surface, the mask box arithmetic, and disposal on cancel or
 * failure. Loads run by drawing frames until the task finishes, and the renderer's resources are
 * released after every test.
 */
package yo.lib.gl.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.pixi.RenderTexture;
import rs.lib.mp.texture.BitmapTexture;
import rs.lib.mp.texture.GlRenderer;
import rs.lib.mp.texture.bitmap.RsBitmapImpl;
import yo.stub.GlDriverShadow;
import yo.stub.LandscapeServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoLoadTaskTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @After
    public void release() {
        renderer.releaseResources();
    }

    /**
     * Writes the example landscape files into a fresh temporary folder and opens a view of it,
     * passing "local" where the remote tests pass the server URL.
     */
    private PhotoLandscapeView localView() throws Exception {
        File folder = temp.newFolder();
        LibraryExample.writeLandscapeFiles(folder);
        return LibraryExample.landscapeView(renderer, "local", folder);
    }

    private PhotoLoadTask load(PhotoLandscapeView view) throws InterruptedException {
        PhotoLoadTask task = new PhotoLoadTask(view);
        task.start();
        LibraryExample.drawUntil(renderer, task::isFinished);
        return task;
    }

    @Test
    public void localLandscapeLoadsAndItsContentRendersOffscreen() throws Exception {
        PhotoLandscapeView view = localView();
        PhotoLoadTask task = load(view);
        assertTrue(task.isSuccess());
        BitmapTexture photo = task.getTexture();
        assertEquals(16, photo.getWidth());
        // The mask is the alpha: row 0 cleaned, rows 1 and 2 sky, the rest land.
        byte[] rgba = ((RsBitmapImpl) photo.getBitmap()).getPixelBuffer().array();
        // Each row is 16 pixels of 4 RGBA bytes, so the first-column alphas are byte 3 for row 0,
        // 16 * 4 + 3 = 67 for row 1 and 3 * 16 * 4 + 3 = 195 for row 3; 255 reads back as the byte
        // -1.
        assertEquals(0, rgba[3]);
        assertEquals(0, rgba[16 * 4 + 3]);
        assertEquals((byte) 255, rgba[3 * 16 * 4 + 3]);
        assertEquals(8, task.getMaskBitmap8().getHeight());
        // Depth and parallax maps start at sample size 2, the water mask at 1.
        assertEquals(8, task.getDepthTexture().getWidth());
        assertEquals(8, task.getParallaxTexture().getWidth());
        assertEquals(16, task.getWaterMaskTexture().getWidth());
        Painter water = view.getInfo().getWater().getManifest().getMaskAabb();
        // The box is divided by the mask size minus one, as the 5x5 test below shows, so on the
        // 16x8 water mask it starts at column 4 (4/15) and row 5 (5/7) and is 7/15 wide, reaching
        // column 11.
        assertEquals(4 / 15f, water.getX(), 1e-6f);
        assertEquals(5 / 7f, water.getY(), 1e-6f);
        assertEquals(7 / 15f, water.getWidth(), 1e-6f);

        DummyTexturedDob dob = LibraryExample.offscreenDob(renderer, 16, 8);
        // Kept so the test can check that the offscreen pass puts back the very same projection
        // array, not just equal values.
        float[] projection = renderer.getProjectionMatrix();
        renderer.onDrawFrame(null);
        // The frame's offscreen pass draws the two content objects into the render texture, then
        // the screen gets them, the dob and nothing else.
        RenderTexture texture = dob.getRenderTexture();
        assertNotEquals(-1, texture.getGlTextureName());
        assertNotEquals(-1, texture.getFrameBuffer());
        assertEquals(5, renderer.getRenderContextSize());
        assertEquals(2, renderer.getBufferCount());
        // GlDriverShadow records the framebuffer bound at each glDrawArrays, so 0 means the
        // frame's last draw went to the screen.
        assertEquals(0, GlDriverShadow.lastDrawFrameBuffer);
        assertSame(projection, renderer.getProjectionMatrix());
        int[] bound = new int[4];
        // After the offscreen pass, the screen framebuffer is bound again and the viewport is back
        // to the 800-pixel screen width.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        assertEquals(0, bound[0]);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 0);
        assertEquals(800, bound[2]);
    }

    @Test
    public void remoteLandscapeDownloadsItsFilesFirstAndLoadsWithoutAMissingParallaxMap() throws Exception {
        File served = temp.newFolder();
        LibraryExample.writeLandscapeFiles(served);
        // LandscapeServer answers 404 for a file that is missing, so the load must go on without a
        // parallax map.
        assertTrue(new File(served, "parallax_map.jpg").delete());
        LandscapeServer server = new LandscapeServer(served.toPath());
        try {
            File local = temp.newFolder();
            PhotoLoadTask task = load(LibraryExample.landscapeView(renderer, server.getUrl(), local));
            assertTrue(task.isSuccess());
            // The four remaining files are downloaded into the view's local folder before loading.
            for (String name : List.of("photo.jpg", "mask.png", "depth_map.jpg", "water_mask.png")) {
                assertTrue(name, new File(local, name).isFile());
            }
            assertFalse(new File(local, "parallax_map.jpg").exists());
            assertNull(task.getParallaxTexture());
            assertNotNull(task.getTexture());
            assertNotNull(task.getDepthTexture());
            assertNotNull(task.getWaterMaskTexture());
        } finally {
            server.stop();
        }
    }

    @Test
    public void remoteViewWithAnIdDownloadsAndLoadsItsOwnFiles() throws Exception {
        File served = temp.newFolder();
        LibraryExample.writeLandscapeFiles(served);
        // Prefixing every served file with v2_ means the load succeeds only if it asks for the
        // names of the view's id, which is set to v2 below before loading.
        for (File file : served.listFiles()) {
            assertTrue(file.renameTo(new File(served, "v2_" + file.getName())));
        }
        LandscapeServer server = new LandscapeServer(served.toPath());
        try {
            File local = temp.newFolder();
            PhotoLandscapeView view = LibraryExample.landscapeView(renderer, server.getUrl(), local);
            view.getInfo().setId("v2");
            PhotoLoadTask task = load(view);
            assertNull(task.getError());
            assertTrue(new File(local, "v2_photo.jpg").isFile());
            assertNotNull(task.getParallaxTexture());
        } finally {
            server.stop();
        }
    }

    @Test
    public void renderTextureIsMadeAgainAfterTheSurfaceIsCreatedAgain() {
        RenderTexture texture = LibraryExample.offscreenDob(renderer, 16, 8).getRenderTexture();
        renderer.onDrawFrame(null);
        int name = texture.getGlTextureName();
        int frameBuffer = texture.getFrameBuffer();
        // Creating and sizing the surface again makes the next frame build the render texture's
        // texture and framebuffer again, under new names.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        renderer.onDrawFrame(null);
        assertNotEquals(name, texture.getGlTextureName());
        assertNotEquals(frameBuffer, texture.getFrameBuffer());
        assertNotEquals(-1, texture.getFrameBuffer());
    }

    @Test
    public void maskAabbBoundsTheNonZeroPixels() throws Exception {
        byte[] mask = new byte[5 * 5];
        // The bytes are row-major at index y * 5 + x, so the non-zero pixels are (1, 2) and (3,
        // 3); even a value of 1 counts.
        mask[2 * 5 + 1] = 1;
        mask[3 * 5 + 3] = (byte) 200;
        Painter box = new PhotoLoadTask(localView()).getMaskAABB(new RsBitmapImpl(5, 5, ByteBuffer.wrap(mask)));
        // Dividing by the size minus one, which is 4, gives x = 1/4, y = 2/4, width (3 - 1)/4 =
        // 0.5 and height (3 - 2)/4 = 0.25.
        assertEquals(0.25f, box.getX(), 0f);
        assertEquals(0.5f, box.getY(), 0f);
        assertEquals(0.5f, box.getWidth(), 0f);
        assertEquals(0.25f, box.getHeight(), 0f);
    }

    @Test
    public void cancelledOrFailedLoadDisposesItsTextures() throws Exception {
        PhotoLandscapeView view = localView();
        PhotoLoadTask cancelled = new PhotoLoadTask(view);
        cancelled.start();
        // The textures exist as soon as the task starts, so they are taken before cancelling, with
        // no frame drawn.
        List<BitmapTexture> textures = List.of(cancelled.getTexture(), cancelled.getDepthTexture(),
                cancelled.getParallaxTexture(), cancelled.getWaterMaskTexture());
        cancelled.cancel();
        for (BitmapTexture texture : textures) {
            assertTrue(texture.getName(), texture.isDisposed());
        }
        assertNull(cancelled.getWaterMaskTexture());

        // Removing the photo from the view's local folder makes the next load fail, which leaves
        // an error and no textures.
        assertTrue(new File(view.getInfo().getLandscapeInfo().getLocalPath(), "photo.jpg").delete());
        PhotoLoadTask failed = load(view);
        assertNotNull(failed.getError());
        assertNull(failed.getTexture());
        assertNull(failed.getWaterMaskTexture());
    }
}
