/*
 * Loads the "example/tree" sprite tree through SpriteTreeDiskLoadTask, drawing frames until the
 * task finishes. It then checks what the tree builds: named objects with their children, positions
 * and shared texture, children attached by name, and cancellation on a released renderer.
 */
package app.texture.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.texture.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class SpriteTreeDiskLoadTaskTest {
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    /**
     * One task per test instance, started by load() or, in the last test, directly.
     */
    private final SpriteTreeDiskLoadTask task = new SpriteTreeDiskLoadTask(renderer, "example/tree");

    @After
    public void release() {
        renderer.releaseResources();
    }

    private SpriteTree load() throws InterruptedException {
        task.start();
        LibraryExample.drawUntil(renderer, task::isFinished);
        assertTrue(task.isSuccess());
        return (SpriteTree) task.child;
    }

    private static String names(DisplayObjectContainer container) {
        ArrayList<String> names = new ArrayList<>();
        for (DisplayObject child : container.getChildren()) {
            names.add(child.getName());
        }
        return String.join(",", names);
    }

    @Test
    public void treeLoadsAndBuildsNamedObjectsWithTheirChildren() throws InterruptedException {
        SpriteTree tree = load();
        assertEquals(64, tree.getTexture().getWidth());
        DisplayObjectContainer tank = (DisplayObjectContainer) tree.build("Tank");
        assertEquals("Tank", tank.getName());
        assertEquals("body,rails,label", names(tank));
        assertEquals(16f, tank.getChildByNameOrNull("rails").getY(), 0f);
        DisplayObjectContainer label = (DisplayObjectContainer) tank.getChildByNameOrNull("label");
        assertEquals(16f, label.getX(), 0f);
        Sprite plate = (Sprite) label.getChildByNameOrNull("plate");
        assertEquals("48.0,0.0,16.0,8.0", SlicingTest.rect(plate.getTexture().getBounds()));
        // Built sprites have the tree's texture as their base, which is why task.dispose() below
        // leaves that texture disposed.
        assertEquals(tree.getTexture(), plate.getTexture().getBaseTexture());
        assertEquals(8f, ((Sprite) tree.build("Wheel")).getHeight(), 0f);
        // A name the tree does not hold builds null.
        assertNull(tree.build("Van"));

        task.dispose();
        assertTrue(tree.getTexture().isDisposed());
    }

    @Test
    public void childrenAttachByNameInTheTreeOrder() throws InterruptedException {
        SpriteTree tree = load();
        // buildBase makes the named object alone, without its children.
        DisplayObjectContainer tank = (DisplayObjectContainer) tree.buildBase("Tank");
        assertEquals("", names(tank));
        tree.attachChild(tank, "label");
        DisplayObject own = new DisplayObject();
        own.setName("own");
        tank.addChild(own);
        tree.attachChild(tank, "body");
        // attachChild places children in the tree's order whatever the call order. Body goes in
        // front of label although it was attached after it, and the own object, which is not in
        // the tree, stays after both.
        assertEquals("body,label,own", names(tank));
        assertEquals("plate", names((DisplayObjectContainer) tank.getChildByNameOrNull("label")));
        DisplayObjectContainer bare = tree.attachContainer(tank, "label");
        // attachContainer adds a container for the name without building its children.
        assertEquals("", names(bare));
        assertNull(tree.attachChild(tank, "wheel"));
        // Null both for a name that is not a child of the object and for an object the tree did
        // not build.
        assertNull(tree.attachChild(new DisplayObjectContainer(), "body"));
    }

    @Test
    public void loadOnAReleasedRendererEndsCancelled() {
        renderer.releaseResources();
        task.start();
        // On a released renderer, start() cancels the task at once, with no frames drawn.
        assertTrue(task.isCancelled());
    }
}
