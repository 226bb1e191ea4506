/*
 * Builds goods vans from the sprite tree loaded from example/van and checks which parts each type
 * and design gets, and how explicit settings, the template and randomise combine. It reads the
 * result from child names, colour transforms and data. Setup loads the art by drawing frames until
 * the disk load finishes, then makes a landscape view over a temporary folder with vector scale 2.
 * van() builds each van from the tree's "Van" symbol with the given type and design.
 */
package yo.lib.gl.town.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.texture.load.SpriteTreeDiskLoadTask;
import example.LibraryExample;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.texture.GlRenderer;
import yo.lib.gl.stage.landscape.LandscapeView;

@RunWith(RobolectricTestRunner.class)
public class GoodsVanTest {
    private SpriteTree tree;
    private LandscapeView view;

    @Before
    public void loadVanArt() throws Exception {
        GlRenderer renderer = LibraryExample.start(800, 600);
        SpriteTreeDiskLoadTask load = new SpriteTreeDiskLoadTask(renderer, "example/van");
        load.start();
        LibraryExample.drawUntil(renderer, load::isFinished);
        // The finished disk load exposes the loaded tree as its child.
        tree = (SpriteTree) load.child;
        view = LibraryExample.landscapeView(renderer, "example", Files.createTempDirectory("van").toFile());
        view.setVectorScale(2f);
    }

    private GoodsVan van(String type, String design) {
        GoodsVan van = new GoodsVan(new Train(), tree, view, tree.build("Van"));
        van.setType(type);
        van.setDesign(design);
        return van;
    }

    /**
     * Follows the names down from parent. Only the last name may be missing, which gives null; a
     * missing earlier name makes the next lookup throw a NullPointerException.
     */
    private static DisplayObject child(DisplayObject parent, String... path) {
        for (String name : path) {
            parent = ((DisplayObjectContainer) parent).getChildByNameOrNull(name);
        }
        return parent;
    }

    /** The solid colour the object is drawn with, from its applied colour transform. */
    private static int color(DisplayObject dob) {
        float[] t = dob.getColorTransform();
        // Offsets 4 to 6 are read as red, green and blue from 0 to 1, scaled to 0 to 255 and
        // packed as 0xRRGGBB, so a red of 97/255 becomes 0x61 in the top byte.
        return Math.round(t[4] * 255) << 16 | Math.round(t[5] * 255) << 8 | Math.round(t[6] * 255);
    }

    @Test
    public void openContainerCarriesItsLoadBehindTheVan() {
        GoodsVan van = van("openContainer", null);
        van.setOpenContainerLoad("coal");
        // The setters come first because randomise builds the parts from them.
        van.randomise();

        assertEquals(514.4f, van.getAttachX(), 1e-3f);
        assertEquals(0x61403B, color(child(van.getContainer(), "container", "body")));
        // The load is the container's first child, so it is drawn first and sits behind the van's
        // body.
        DisplayObject coal = van.getContainer().getChildren().get(0);
        assertEquals("coal", coal.getName());
        assertEquals(0x22 / 255f, coal.requestColorTransform()[0], 1e-6f);

        GoodsVan sand = van("openContainer", null);
        sand.setOpenContainerLoad("sand");
        sand.randomise();
        assertEquals("sand", sand.getContainer().getChildren().get(0).getName());

        // With no load set, the trolley takes the first place.
        GoodsVan empty = van("openContainer", null);
        empty.randomise();
        assertEquals("trolley", empty.getContainer().getChildren().get(0).getName());
    }

    @Test
    public void tankDesignsBuildTheirPartsAndColours() {
        GoodsVan oil = van("tank", "oil");
        oil.randomise();
        DisplayObject tank = child(oil.getContainer(), "tank");
        assertEquals(0x46413A, color(child(tank, "body")));
        assertEquals(0x46413A, color(child(tank, "rails")));
        assertEquals(0.15f, child(tank, "Oil").getAlpha(), 0f);
        assertEquals(80f, child(tank, "Oil").getX(), 0f);

        GoodsVan chem = van("tank", "chem");
        chem.setPrimaryColor(0x123456);
        chem.randomise();
        tank = child(chem.getContainer(), "tank");
        assertEquals(0x123456, color(child(tank, "body")));
        // an icon, the stripe and the label, and dirt on some tanks
        assertEquals(3, ((DisplayObjectContainer) child(tank, "chem")).getChildren().size() - (child(tank, "chem", "dirt") == null ? 0 : 1));

        GoodsVan water = van("tank", "water");
        water.randomise();
        tank = child(water.getContainer(), "tank");
        assertEquals("mirror", child(tank, "water", "label").getData());
        // The water tank body has no colour transform at all, so it keeps the art's own colours.
        assertNull(child(tank, "body").getColorTransform());
    }

    @Test
    public void explicitOptionsOverrideTheTemplate() {
        GoodsVan.Template template = new GoodsVan.Template();
        template.setType("tank");
        template.setDesign("horizon");
        template.setPrimaryColor(0x0000FF);
        GoodsVan container = van("container", null);
        container.setTemplate(template);
        // The van's own type and primary colour win over the template's tank and blue, but the
        // template's horizon design still applies because the van sets none.
        container.setPrimaryColor(0xFF0000);
        container.randomise();
        DisplayObject box = child(container.getContainer(), "container");
        assertEquals(0xFF0000, color(child(box, "body")));
        assertEquals(0x555555, color(child(container.getContainer(), "trolley", "top")));
        assertEquals("mirror", child(box, "horizon").getData());
        assertEquals("container", container.getType());

        GoodsVan green = van("container", "green");
        green.randomise();
        assertEquals(0x3A9C5F, color(child(green.getContainer(), "container", "body")));

        GoodsVan post = van("ntv", "post");
        post.randomise();
        assertNotNull(child(post.getContainer(), "ntv", "horn"));
        GoodsVan plain = van("ntv", null);
        plain.randomise();
        assertNull(child(plain.getContainer(), "ntv", "horn"));
        // Without a design, the NTV gets no horn and a body colour from the COLORS_NTV list.
        assertTrue(GoodsVanDataKt.getCOLORS_NTV().contains(color(child(plain.getContainer(), "ntv", "body"))));
    }

    @Test
    public void templateRandomiseFillsOnlyWhatIsUnset() {
        GoodsVan.Template template = new GoodsVan.Template();
        template.setType("tank");
        template.setDesign("milk");
        // Randomising a template keeps the design that is set and picks the primary colour from
        // the two milk colours.
        template.randomise();
        assertEquals("milk", template.getDesign());
        assertTrue(template.getPrimaryColor() == 0xFDFEFE || template.getPrimaryColor() == 0xD6EAF8);

        GoodsVan wood = van("random", null);
        GoodsVan.Template woodTemplate = new GoodsVan.Template();
        woodTemplate.setType("wood");
        wood.setTemplate(woodTemplate);
        // A van of type random takes the template's wood type and builds its wood and poles in
        // their fixed colours.
        wood.randomise();
        assertEquals("wood", wood.getType());
        assertEquals(0xD99647, color(child(wood.getContainer(), "wood")));
        assertEquals(0x785440, color(child(wood.getContainer(), "poles")));
    }
}
