/*
 * Covers TextureAtlasLoadTask's sources (raw resource ids, a path made dpi-specific by dpiId, and
 * a path to nothing) plus loadAtlas callbacks on tasks that end without an atlas. load() only
 * starts a task and draws until it ends; each test checks the outcome itself.
 */
package app.texture.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.LibraryExample;
import rs.lib.mp.Dpi;
import rs.lib.mp.graphics.TextureAtlas;
import rs.lib.mp.texture.GlRenderer;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class TextureAtlasLoadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final GlRenderer renderer = LibraryExample.start(800, 600);

    @After
    public void release() {
        renderer.releaseResources();
    }

    private TextureAtlasLoadTask load(TextureAtlasLoadTask task) throws InterruptedException {
        task.start();
        LibraryExample.drawUntil(renderer, task::isFinished);
        return task;
    }

    @Test
    public void atlasLoadsFromResourceIds() throws InterruptedException {
        // The constructor that takes a context reads the PNG and its binary manifest from the two
        // raw resources.
        TextureAtlasLoadTask task = load(new TextureAtlasLoadTask(renderer, RuntimeEnvironment.getApplication(),
                R.raw.example_atlas_png, R.raw.example_atlas_bin));
        TextureAtlas atlas = task.getAtlas();
        assertTrue(task.isSuccess());
        assertEquals(64, atlas.getTexture().getWidth());
        assertEquals("32.0,0.0,32.0,32.0", SlicingTest.rect(atlas.getRegion("sun").getBounds()));
        assertEquals("0.0,32.0,30.0,30.0", SlicingTest.rect(atlas.getRegion("panel").getBounds()));
        assertNull(atlas.getRegion("moon"));
    }

    @Test
    public void pathWithDpiIdLoadsFromThatDpiFolder() throws Exception {
        // Named by Dpi's folder name at index 3, the same index set as dpiId below, so the files
        // sit where that dpi id points.
        File dpiFolder = folder.newFolder(Dpi.companion.getFolderNames()[3]);
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dpiFolder, "atlas.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The manifest is built by hand: a resource table with its size string in slot 1 and name
        // in slot 2, inside a vector at slot 3 of the root table.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int size = b.createString("4,0,12,8");
        int name = b.createString("bar");
        b.startObject(7);
        b.addOffset(1, size, 0);
        b.addOffset(2, name, 0);
        // The resource's endObject() runs while the array argument is evaluated, before
        // createVectorOfTables starts, so no table is open while the vector is built.
        int resources = b.createVectorOfTables(new int[]{b.endObject()});
        b.startObject(4);
        b.addOffset(3, resources, 0);
        b.finish(b.endObject());
        Files.write(new File(dpiFolder, "atlas.bin").toPath(), b.sizedByteArray());

        // The path holds no dpi folder; with dpiId set before start(), the task finds the files in
        // the index-3 folder.
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, folder.getRoot() + "/atlas", false);
        task.dpiId = 3;
        load(task);
        assertTrue(task.isSuccess());
        assertEquals(16, task.getAtlas().getTexture().getWidth());
        // The region's bounds are the manifest's "4,0,12,8" read as x, y, width and height.
        assertEquals("4.0,0.0,12.0,8.0", SlicingTest.rect(task.getAtlas().getRegion("bar").getBounds()));
    }

    @Test
    public void missingFileEndsWithErrorAndNoAtlas() throws InterruptedException {
        TextureAtlasLoadTask task = load(new TextureAtlasLoadTask(renderer, folder.getRoot() + "/none", false));
        assertNotNull(task.getError());
        // A failed load leaves no atlas, and dispose() still runs on it.
        assertNull(task.getAtlas());
        task.dispose();
    }

    @Test
    public void aLoadWithNothingToLoadOrNoRendererAnswersNullAndDisposes() throws InterruptedException {
        ArrayList<TextureAtlas> answers = new ArrayList<>();
        TextureAtlasLoadTask empty = new TextureAtlasLoadTask(renderer, null, false);
        // A null path loads nothing, and the callback registered here is answered with null.
        empty.loadAtlas(answers::add);
        load(empty).dispose();
        renderer.releaseResources();
        TextureAtlasLoadTask cancelled = new TextureAtlasLoadTask(renderer, folder.getRoot() + "/atlas", false);
        cancelled.start();
        assertTrue(cancelled.isCancelled());
        // Registered after cancellation, this callback still gets one answer, null.
        cancelled.loadAtlas(answers::add);
        cancelled.dispose();
        // Exactly two nulls: each task answered its callback once.
        assertEquals(Collections.nCopies(2, null), answers);
    }
}
