/*
 * Drives ObjectLoadTask to completion with TaskRunner.runUntilFinished and checks its result or
 * error for four inputs: a FlatBuffers page tree in a temporary file, the "example/manifest.bin"
 * asset, a path to no file, and a null path with an integer. The builders must put each field in
 * the slot the Page and Entry readers use, or the assertions read other fields.
 */
package app.atlas.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rs.lib.mp.task.TaskRunner.runUntilFinished;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectLoadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A page "root" with one entry, a meta entry and two child pages. */
    private static byte[] pageTree() {
        // FlatBuffers builds bottom-up: every string, child table and vector is finished before
        // startObject opens the table that points to it, because no table may be open while
        // another is built.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] children = new int[2];
        for (int i = 0; i < 2; i++) {
            int name = b.createString("child" + i);
            // Twelve slots match the root page's layout, but a child sets only slot 2, its name,
            // which getChild(1).name() reads back as "child1".
            b.startObject(12);
            b.addOffset(2, name, 0);
            children[i] = b.endObject();
        }
        int entry = entry(b, "color", "red");
        int meta = entry(b, "author", "me");
        int name = b.createString("root");
        int title = b.createString("Root page");
        int key = b.createString("k1");
        int childVector = b.createVectorOfTables(children);
        int entryVector = b.createVectorOfTables(new int[]{entry});
        // From the assertions, slots 2, 4, 8, 9, 10 and 11 hold the name, title, children, meta
        // entry, entries and key.
        b.startObject(12);
        b.addOffset(2, name, 0);
        b.addOffset(4, title, 0);
        b.addOffset(8, childVector, 0);
        b.addOffset(9, meta, 0);
        b.addOffset(10, entryVector, 0);
        b.addOffset(11, key, 0);
        b.finish(b.endObject());
        return b.sizedByteArray();
    }

    private static int entry(FlatBufferBuilder b, String key, String value) {
        int k = b.createString(key);
        int v = b.createString(value);
        int kind = b.createString("text");
        int label = b.createString(key.toUpperCase());
        b.startObject(4);
        // Slot 0 holds the value and slot 3 the upper-cased key, which getValue() and getLabel()
        // read back as "red" and "COLOR".
        b.addOffset(0, v, 0);
        b.addOffset(1, kind, 0);
        b.addOffset(2, k, 0);
        b.addOffset(3, label, 0);
        return b.endObject();
    }

    @Test
    public void loadsPageTreeFromFileAndManifestFromAsset() throws Exception {
        File file = folder.newFile("tree.bin");
        Files.write(file.toPath(), pageTree());
        // The false flag goes with a file path here and true with the asset path below; the method
        // reference builds the root object from what was loaded.
        ObjectLoadTask<Page> pageTask = new ObjectLoadTask<>(file.getPath(), false, Page.factory::getRootAsPage);
        pageTask.start();
        runUntilFinished(pageTask);

        assertTrue(pageTask.isSuccess());
        Page page = pageTask.getResult();
        assertEquals("root", page.name());
        assertEquals("Root page", page.getTitle());
        assertEquals("k1", page.getKey());
        assertEquals(2, page.childCount());
        assertEquals("child1", page.getChild(1).name());
        assertEquals("red", page.getEntry(0).getValue());
        assertEquals("COLOR", page.getEntry(0).getLabel());
        // readMeta fills the Entry passed in, here from the table stored in slot 9.
        assertEquals("me", page.readMeta(new Entry()).getValue());

        ObjectLoadTask<Manifest> manifestTask = new ObjectLoadTask<>("example/manifest.bin", true, Manifest.companion::getRootAsManifest);
        manifestTask.start();
        runUntilFinished(manifestTask);

        Manifest manifest = manifestTask.getResult();
        assertEquals(2, manifest.resourceCount());
        assertEquals("water", manifest.getResource(1).name());
        assertEquals("64", manifest.getResource(0).getSize());
        // A field absent from the resource table reads as null.
        assertNull(manifest.getResource(0).getLocale());
    }

    @Test
    public void missingFileEndsWithErrorAndNoResult() throws Exception {
        ObjectLoadTask<Manifest> task = new ObjectLoadTask<>(new File(folder.getRoot(), "none.bin").getPath(), false, Manifest.companion::getRootAsManifest);
        task.start();
        runUntilFinished(task);

        assertEquals("FBObject load error", task.getError().getMessage());
        assertNull(task.getResult());
    }

    @Test
    public void resourceWithoutContextIsUnexpectedInput() throws Exception {
        ObjectLoadTask<Manifest> task = new ObjectLoadTask<>(null, 5, Manifest.companion::getRootAsManifest);
        task.start();
        runUntilFinished(task);

        // Only the start of the details is checked, so any text after "Unexpected input" may
        // change.
        assertTrue(task.getError().getDetails().startsWith("Unexpected input"));
    }
}
