/*
 * Checks how texture regions are cut and laid out, using Painter as an x, y, width, height
 * rectangle and comparing results as exact strings. GridTextures cuts nine cells from a border
 * rectangle and NinePatchSprite stretches them to a size. SplitTexture cuts a start, an end and a
 * middle along one direction.
 */
package app.texture.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.LibraryExample;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.pixi.TextureRegion;
import rs.lib.mp.texture.BitmapTexture;
import rs.lib.mp.texture.GlRenderer;
import ui.ninepatch.NinePatchSprite;

@RunWith(RobolectricTestRunner.class)
public class SlicingTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own renderer and texture, and
     * release() frees that renderer afterwards.
     */
    private final GlRenderer renderer = LibraryExample.start(800, 600);
    private final BitmapTexture texture = new BitmapTexture(renderer.getTextureManager());

    @After
    public void release() {
        renderer.releaseResources();
    }

    /**
     * Left package-visible because SpriteTreeDiskLoadTaskTest and TextureAtlasLoadTaskTest compare
     * region bounds through it.
     */
    static String rect(Painter p) {
        return p.getX() + "," + p.getY() + "," + p.getWidth() + "," + p.getHeight();
    }

    private static String rect(TextureRegion region) {
        return rect(region.getBounds());
    }

    private static String place(DisplayObject dob) {
        return dob.getX() + "," + dob.getY() + " x" + dob.getScaleX() + "," + dob.getScaleY();
    }

    @Test
    public void gridCutsNineRegionsAndNinePatchLaysThemOut() {
        // A 30x30 region at (100,200), with 10-pixel borders around a 10x10 middle
        GridTextures grid = new GridTextures(new TextureRegion(texture, new Painter(100, 200, 30, 30)), new Painter(10, 10, 10, 10));
        // The border rectangle 10,10,10,10 splits each side at 10 and 20, so the top-left cell
        // starts at the region's own corner and the centre-right cell at 100+20, 200+10.
        assertEquals("100.0,200.0,10.0,10.0", rect(grid.getTopLeft()));
        assertEquals("110.0,200.0,10.0,10.0", rect(grid.getTopCenter()));
        assertEquals("120.0,210.0,10.0,10.0", rect(grid.getCenterRight()));
        assertEquals("110.0,210.0,10.0,10.0", rect(grid.getCenter()));
        assertEquals("120.0,220.0,10.0,10.0", rect(grid.getBottomRight()));

        NinePatchSprite nine = new NinePatchSprite(grid, 1f);
        nine.setWidth(100f);
        nine.setHeight(50f);
        assertEquals(9, nine.getChildren().size());
        // Pieces come in row order. The middle spans 100-10-10 = 80 pixels from a 10-pixel cell,
        // giving scale 8, and 50-20 = 30 gives the middle row scale 3; the right column sits at x
        // 90 and the bottom row at y 40.
        assertEquals("10.0,0.0 x8.0,1.0", place(nine.getChildren().get(1)));
        assertEquals("90.0,0.0 x1.0,1.0", place(nine.getChildren().get(2)));
        assertEquals("10.0,10.0 x8.0,3.0", place(nine.getChildByNameOrNull("middleCenter")));
        assertEquals("90.0,10.0 x1.0,3.0", place(nine.getChildren().get(5)));
        assertEquals("0.0,40.0 x1.0,1.0", place(nine.getChildren().get(6)));
        assertEquals("90.0,40.0 x1.0,1.0", place(nine.getChildren().get(8)));
    }

    @Test
    public void gridIsDividedByTheHackScale() {
        // A hack scale of 2 halves the border rectangle into the scaled grid and leaves the
        // caller's Painter untouched. The bottom-right cell therefore starts at 10+10 = 20 and is
        // 30-20 = 10 wide.
        texture.setHackScale(2f);
        Painter cells = new Painter(20, 20, 20, 20);
        GridTextures grid = new GridTextures(new TextureRegion(texture, new Painter(0, 0, 30, 30)), cells);
        assertEquals("10.0,10.0,10.0,10.0", rect(grid.getScaledGrid()));
        assertEquals("20.0,20.0,20.0,20.0", rect(cells));
        assertEquals("20.0,20.0,10.0,10.0", rect(grid.getBottomRight()));
    }

    @Test
    public void splitCutsStartEndAndMiddle() {
        TextureRegion region = new TextureRegion(texture, new Painter(0, 5, 100, 40));
        SplitTexture split = new SplitTexture(region, 10, 20, SplitTexture.horizontalDirection);
        // The end part follows straight after the start part, at 0+10, and the middle takes the
        // rest: 100-10-20 = 70 wide from x 30.
        assertEquals("0.0,5.0,10.0,40.0", rect(split.getStartPart()));
        assertEquals("10.0,5.0,20.0,40.0", rect(split.getEndPart()));
        assertEquals("30.0,5.0,70.0,40.0", rect(split.getMiddlePart()));
        assertEquals(70f, split.getMiddleSize(), 0f);

        SplitTexture vertical = new SplitTexture(region, 10, 20, SplitTexture.verticalDirection);
        // Vertically the same cut runs down from y 5: the end starts at 15, and the middle at 35
        // with 40-10-20 = 10 rows.
        assertEquals("0.0,15.0,100.0,20.0", rect(vertical.getEndPart()));
        assertEquals("0.0,35.0,100.0,10.0", rect(vertical.getMiddlePart()));

        SplitTexture other = new SplitTexture(region, 10, 20, "diagonal");
        // A direction string other than the two constants leaves the middle part null.
        assertNull(other.getMiddlePart());
    }
}
