/*
 * Builds a renderer whose frames come only from onDrawFrame calls and runs the Robolectric main
 * looper by hand, so each step can be observed between frames. The static helpers are shared with
 * the texture tests: start() brings the renderer to a sized surface, and drawUntil() draws until a
 * condition holds. The write and build helpers make bitmap files, a landscape view and an
 * offscreen object. run() goes through the library part by part, printing what each produced, then
 * releases the renderer.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.stage.PixiStage;
import app.core.thread.ThreadController;
import gl.texture.FrameBuffer;
import gl.texture.Matrix2;
import gl.texture.TextureCache;
import gl.texture.Vector2;
import rs.lib.mp.Logger;
import rs.lib.mp.display.TouchEvent;
import rs.lib.mp.display.TouchPoint;
import app.texture.load.GridTextures;
import app.texture.load.SpriteTreeDiskLoadTask;
import app.texture.load.TextureAtlasLoadTask;
import rs.lib.mp.graphics.TextureAtlas;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.pixi.RenderTexture;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.texture.BitmapTexture;
import rs.lib.mp.texture.GlRenderer;
import rs.lib.mp.texture.SimpleTextureLoadTask;
import rs.lib.mp.texture.TextureManager;
import yo.lib.gl.effects.water.real.GeometricWaves;
import yo.lib.gl.effects.water.real.InteractiveRipple;
import yo.lib.gl.effects.water.real.WaterLayer;
import ui.ninepatch.NinePatchSprite;
import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.landscape.photo.DummyTexturedDob;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.gl.stage.landscape.photo.PhotoLoadTask;
import yo.lib.gl.town.train.GoodsVan;
import yo.lib.gl.town.train.Train;

/**
 * The library example: run with `mvn -q test -Dtest=LibraryExample`, under Robolectric with the GL
 * stand-in (stubs/). It does the caller's part (a renderer subclass and its thread controller),
 * plays the GLSurfaceView's part (surface created, changed, frames) and prints what it built.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /** The caller's renderer: the GL thread's controller is made on the GL thread. */
    public static class ExampleRenderer extends GlRenderer {
        public ExampleRenderer() {
            // A surface view without its own GL thread: the caller draws the frames.
            super("example", new GLSurfaceView(RuntimeEnvironment.getApplication()) {
                @Override
                public int getRenderMode() {
                    return RENDERMODE_WHEN_DIRTY;
                }
            });
        }

        @Override
        protected ThreadController createStage() {
            // A new controller is made on every call.
            return new ThreadController();
        }
    }

    /** The GLSurfaceView's part: surface created, then changed to width x height. */
    public static ExampleRenderer start(int width, int height) {
        ExampleRenderer renderer = new ExampleRenderer();
        // onSurfaceCreated must come before onSurfaceChanged, the order a GLSurfaceView keeps; the
        // GL10 and EGLConfig arguments are passed as null.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    /** Draws frames, running the main thread between them, until done holds. */
    public static void drawUntil(GlRenderer renderer, BooleanSupplier done) throws InterruptedException {
        // done is checked before each frame, so a condition already true draws nothing; past the 5
        // s wall-clock deadline the loop fails with AssertionError instead of hanging the test.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done in 5 s");
            }
            renderer.onDrawFrame(null);
            // Idling runs what was posted to the main thread since the last frame, so work handed
            // there by the renderer or a task completes between frames.
            shadowOf(Looper.getMainLooper()).idle();
            // The 2 ms sleep keeps the loop from spinning flat out while it waits.
            Thread.sleep(2);
        }
    }

    /** Writes a blank width x height PNG to file and returns its path. */
    public static String writePng(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument of 100; the bitmap is written at its created size
            // without anything drawn into it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The caller's art: 64 placeholder wave frames, anim0.png to anim63.png, in a new folder. */
    public static String writeWaveFrames() throws IOException {
        // Each call makes a new temporary folder, so runs never share frames; every frame is 2x2.
        File folder = Files.createTempDirectory("waves").toFile();
        for (int i = 0; i < 64; i++) {
            writePng(new File(folder, "anim" + i + ".png"), 2, 2);
        }
        return folder.getPath();
    }

    /**
     * Placeholder landscape files, 16x8: a photo, its mask (sky in rows 1 and 2), depth and parallax
     * maps, and a water mask that is not zero in x 4..11, y 5..7.
     */
    public static void writeLandscapeFiles(File folder) throws IOException {
        // One bitmap is reused for every file, so each file is written right after its pixels are
        // set and before the next erase.
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 60));
        write(bitmap, new File(folder, "photo.jpg"));
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                bitmap.setPixel(x, y, y == 1 || y == 2 ? Color.BLACK : Color.WHITE);
            }
        }
        write(bitmap, new File(folder, "mask.png"));
        // The depth and parallax maps share one gray fill.
        bitmap.eraseColor(Color.GRAY);
        write(bitmap, new File(folder, "depth_map.jpg"));
        write(bitmap, new File(folder, "parallax_map.jpg"));
        bitmap.eraseColor(Color.BLACK);
        // White over x 4 to 11 and y 5 to 7 makes a block 8 pixels wide and 3 tall on black.
        for (int y = 5; y < 8; y++) {
            for (int x = 4; x < 12; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        write(bitmap, new File(folder, "water_mask.png"));
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension: only .png names get PNG, so the photo, depth and
            // parallax files are JPEG, which stays lossy even at quality 100.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** A view of the landscape with that id (a base URL, or any name) whose files are in folder; it has every map. */
    public static PhotoLandscapeView landscapeView(GlRenderer renderer, String id, File folder) {
        // The local path points the landscape at folder, and the view manifest holds default
        // depth, parallax and water parts.
        LandscapeInfo info = new LandscapeInfo(id, new LandscapeManifest("example"));
        info.setLocalPath(folder.getPath());
        LandscapeViewManifest manifest = new LandscapeViewManifest(new DepthInfo(), new ParallaxInfo(), new WaterManifest());
        // renderer.getStage() is cast to PixiStage, so this throws ClassCastException when the
        // stage is of any other type.
        return new PhotoLandscapeView(new Landscape(info), (PixiStage) renderer.getStage(), new LandscapeViewInfo(info, manifest));
    }

    /** A PhotoLand with two content objects on the stage, then a DummyTexturedDob that renders them offscreen. */
    public static DummyTexturedDob offscreenDob(GlRenderer renderer, int width, int height) {
        PhotoLand land = new PhotoLand(width, height);
        land.getContentContainer().addChild(new DisplayObject());
        land.getContentContainer().addChild(new DisplayObject());
        renderer.getStage().addChild(land);
        DummyTexturedDob dob = new DummyTexturedDob(land);
        renderer.getStage().addChild(dob);
        return dob;
    }

    private static void print(String line) {
        // The "example: " prefix marks this run's lines in the test output.
        System.out.println("example: " + line);
    }

    @Test
    public void run() throws InterruptedException, IOException {
        // The renderer's frame loop
        ExampleRenderer renderer = start(800, 600);
        // Elements 0 and 5 of the 4x4 projection are its x and y scale.
        float[] projection = renderer.getProjectionMatrix();
        print("GL version " + renderer.getGlVersion() + ", max texture size " + renderer.getMaxTextureSize()
                + ", view " + renderer.getViewWidth() + "x" + renderer.getViewHeight()
                + ", projection scale " + projection[0] + ", " + projection[5]);
        DisplayObjectContainer layer = new DisplayObjectContainer();
        layer.setX(10f);
        for (int i = 0; i < 3; i++) {
            DisplayObject dob = new DisplayObject();
            dob.setName("dob" + i);
            dob.setVisible(i != 2);
            layer.addChild(dob);
        }
        renderer.getStage().addChild(layer);
        renderer.beforeDrawCalls.add(() -> print("before draw"));
        renderer.afterDrawCalls.add(() -> print("after draw"));
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        print("3 frames: " + renderer.getRenderContextSize() + " objects drawn in "
                + renderer.getBufferCount() + " buffer, dob0 at x " + layer.getChildren().get(0).getWorldTransform()[12]);
        // A one-element array, because a lambda may only capture effectively final locals and so
        // cannot increment a plain int.
        int[] pauses = {0};
        renderer.onPause.add(value -> {
            pauses[0]++;
        });
        renderer.setTimerEnabled(true);
        renderer.onDrawFrame(null);
        // The pause timer ticks 2 s after a frame has started it: frames pause until it is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Added while frames are paused; the print after the next frame shows whether it is still
        // waiting.
        renderer.beforeDrawCalls.add(() -> print("before draw, after the pause"));
        renderer.onDrawFrame(null);
        print("timer ticked: paused frames " + pauses[0] + ", before-draw calls waiting " + renderer.beforeDrawCalls.size());
        renderer.setTimerEnabled(false);
        renderer.onDrawFrame(null);

        // A bitmap texture from an asset
        TextureManager textureManager = renderer.getTextureManager();
        // The texture object exists before the load starts, so it can be held here and read once
        // the load finishes.
        SimpleTextureLoadTask load = new SimpleTextureLoadTask(renderer, "example/colour.png", true, -1);
        BitmapTexture texture = load.getBitmapTexture();
        load.start();
        drawUntil(renderer, load::isFinished);
        print("loaded " + texture.getName() + ", " + texture.getWidth() + "x" + texture.getHeight()
                + ", bitmap " + (texture.getBitmap() != null) + ", textures " + textureManager.getTextures().size()
                + ", unbound " + textureManager.getUnbindTextures().size());
        // Binding gives the texture a GL name, which the print checks with glIsTexture.
        textureManager.bindTexture(texture, 1, 0);
        int name = texture.getGlTextureName();
        print("bound: GL name " + name + ", glIsTexture " + GLES20.glIsTexture(name)
                + ", texture memory " + renderer.getTextureMemory() + " MiB, unbound " + textureManager.getUnbindTextures().size());
        // Idling runs what the upload posted to the main thread; the print then shows whether the
        // texture still holds its bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        print("after upload: bitmap " + (texture.getBitmap() != null));

        // After releaseTextures(), the print shows the texture's GL name and the reload queue, and
        // frames then run until the bitmap is loaded again.
        renderer.releaseTextures();
        print("invalidated: GL name " + texture.getGlTextureName() + ", reload queue " + textureManager.getReloadQueue().size());
        drawUntil(renderer, () -> texture.getBitmap() != null);
        renderer.unloadTextures();
        print("reloaded: GL name " + texture.getGlTextureName() + ", reload queue " + textureManager.getReloadQueue().size());

        textureManager.recycleTexture(texture);
        print("recycled: deleted names " + textureManager.getDeletedTextureNames());
        // Read before the next frame, because the print after that frame shows the deleted list
        // again and checks glIsTexture on this name.
        int recycled = textureManager.getDeletedTextureNames().get(0);
        renderer.onDrawFrame(null);
        print("next frame: deleted names " + textureManager.getDeletedTextureNames() + ", glIsTexture(" + recycled + ") "
                + GLES20.glIsTexture(recycled));

        // An offscreen texture: drawing goes to its framebuffer between push and pop
        RenderTexture offscreen = new RenderTexture(textureManager);
        offscreen.setSize(64, 64);
        // The texture is bound first; its framebuffer is then pushed, and GL_FRAMEBUFFER_BINDING
        // is read back to compare with it.
        textureManager.bindTexture(offscreen, 0, 0);
        renderer.pushFrameBuffer(offscreen.getFrameBuffer());
        int[] bound = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        print("pushed framebuffer " + offscreen.getFrameBuffer() + ", bound " + bound[0]);
        renderer.popFrameBuffer();
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        print("popped, bound " + bound[0]);
        // This pop has no matching push, and the catch prints the message of the
        // IllegalStateException it raises.
        try {
            renderer.popFrameBuffer();
        } catch (IllegalStateException e) {
            print("popping the empty stack fails: " + e.getMessage());
        }

        // An atlas and a sprite tree from assets/example, a region sliced as a grid
        TextureAtlasLoadTask atlasLoad = new TextureAtlasLoadTask(renderer, "example/atlas");
        atlasLoad.start();
        drawUntil(renderer, atlasLoad::isFinished);
        TextureAtlas atlas = atlasLoad.getAtlas();
        for (String region : new String[]{"sky", "sun", "panel"}) {
            // getRegion returns null for an unknown name, so each of these names must be in the
            // atlas or getBounds() throws NullPointerException.
            Painter b = atlas.getRegion(region).getBounds();
            print("atlas region " + region + ": " + b.getX() + "," + b.getY() + " " + b.getWidth() + "x" + b.getHeight());
        }
        SpriteTreeDiskLoadTask treeLoad = new SpriteTreeDiskLoadTask(renderer, "example/tree");
        treeLoad.start();
        drawUntil(renderer, treeLoad::isFinished);
        DisplayObjectContainer tank = (DisplayObjectContainer) ((SpriteTree) treeLoad.child).build("Tank");
        for (DisplayObject child : tank.getChildren()) {
            print("sprite tree Tank: " + child.getName() + " at " + child.getX() + "," + child.getY()
                    + (child instanceof Sprite ? ", sprite" : ", container of " + ((DisplayObjectContainer) child).getChildren().size()));
        }
        // With 10-pixel borders around a 10-pixel middle, the panel at 100x60 scales its middle by
        // (100-20)/10 = 8 across and (60-20)/10 = 4 down.
        NinePatchSprite panel = new NinePatchSprite(new GridTextures(atlas.getRegion("panel"), new Painter(10, 10, 10, 10)), 1f);
        panel.setWidth(100f);
        panel.setHeight(60f);
        for (DisplayObject piece : panel.getChildren()) {
            print("nine-patch 100x60 piece at " + piece.getX() + "," + piece.getY() + " scale " + piece.getScaleX() + "," + piece.getScaleY());
        }
        renderer.getStage().addChild(tank);
        renderer.getStage().addChild(panel);
        renderer.onDrawFrame(null);
        print("frame with the tank and the nine-patch: " + renderer.getRenderContextSize() + " objects drawn");
        // Disposed only after the frame that drew the tank and panel, since the tree task's
        // dispose also disposes its texture.
        atlasLoad.dispose();
        treeLoad.dispose();
        // The water effects draw offscreen through one frame buffer
        FrameBuffer fbo = new FrameBuffer(renderer, 256, 256);
        // unbind() follows creation at once; the binding read back after the water updates shows
        // where the effects leave it.
        fbo.unbind();
        GeometricWaves waves = new GeometricWaves();
        waves.init(renderer, fbo);
        waves.loadAnimationData(writeWaveFrames());
        waves.recompileShaders(Set.of());
        InteractiveRipple ripple = new InteractiveRipple();
        ripple.init(renderer, fbo, 128, false, "RIPPLE");
        Matrix2 rot = new Matrix2(0f);
        rot.setCurrent(new Vector2(1f, 0f));
        rot.setPrevious(new Vector2(0f, 1f));
        // The first array is the 800x600 view with its ratio 800/600, about 1.33; rot's current
        // and previous vectors are (1, 0) and (0, 1).
        WaterLayer water = new WaterLayer(new float[]{800f, 600f, 800f / 600f}, new float[]{1f}, new float[]{1.5f}, rot);
        ripple.onTouch(water, new TouchEvent(0), new TouchPoint(0.5f, 0.8f));
        // Three steps at times 0, 1/60 and 2/60, each followed by a touch that moves right by
        // 1/20: x 0.5, 0.55 and 0.6 at y 0.8.
        for (int i = 0; i < 3; i++) {
            waves.update(new float[]{1f, 1f, 1f, 1f}, i / 60f, new Matrix2(0f));
            ripple.update(1 / 60f, i / 60f);
            ripple.onTouch(water, new TouchEvent(2), new TouchPoint(0.5f + i / 20f, 0.8f));
        }
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        print("water: frames loaded " + waves.isLoaded() + ", wave data " + waves.getDataTexture().getWidth() + "x"
                + waves.getDataTexture().getHeight() + ", ripple normals " + ripple.getNormalTexture().getMemorySize()
                + " bytes with mipmaps, 3 updates after a touch, framebuffer bound " + bound[0]);
        TextureCache.companion.dumpStats();
        // Only the header, total and shader lines of the log are echoed.
        for (String line : Logger.getLog().split("\n")) {
            if (line.contains("===") || line.contains("Total") || line.contains("shaders/")) {
                print(line);
            }
        }
        // The waves, the ripple and the frame buffer they share are disposed before the cache
        // counts are printed.
        waves.dispose();
        ripple.dispose();
        fbo.delete();
        print("water disposed: cached textures " + TextureCache.getTextures().size() + ", shaders " + TextureCache.getShaders().size());
        // A photo landscape loaded from local files, then its offscreen render
        File folder = Files.createTempDirectory("landscape").toFile();
        writeLandscapeFiles(folder);
        PhotoLandscapeView view = landscapeView(renderer, "example", folder);
        PhotoLoadTask photoLoad = new PhotoLoadTask(view);
        photoLoad.start();
        drawUntil(renderer, photoLoad::isFinished);
        BitmapTexture photo = photoLoad.getTexture();
        // Read from the view's info after the load, as the water manifest's mask box.
        Painter waterBounds = view.getInfo().getWater().getManifest().getMaskAabb();
        print("photo landscape loaded from " + folder + ": photo " + photo.getWidth() + "x" + photo.getHeight()
                + ", depth " + photoLoad.getDepthTexture().getWidth() + "x" + photoLoad.getDepthTexture().getHeight()
                + ", parallax " + photoLoad.getParallaxTexture().getWidth() + "x" + photoLoad.getParallaxTexture().getHeight()
                + ", water mask " + photoLoad.getWaterMaskTexture().getWidth() + "x" + photoLoad.getWaterMaskTexture().getHeight()
                + ", 8-bit mask " + photoLoad.getMaskBitmap8().getConfig() + ", water bounds x " + waterBounds.getX() + " y " + waterBounds.getY()
                + " w " + waterBounds.getWidth() + " h " + waterBounds.getHeight());
        DummyTexturedDob offscreenDob = offscreenDob(renderer, photo.getWidth(), photo.getHeight());
        // Kept by reference: the == in the print compares array identity, so it shows whether the
        // renderer gives back the same matrix object after the offscreen pass, not merely equal
        // values.
        float[] screenProjection = renderer.getProjectionMatrix();
        RenderTexture renderTexture = offscreenDob.getRenderTexture();
        // The offscreen pass runs within this frame; the binding read right after it shows which
        // framebuffer is left bound.
        renderer.onDrawFrame(null);
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        print("frame with the offscreen pass: " + renderer.getRenderContextSize() + " objects drawn in "
                + renderer.getBufferCount() + " buffers, the content into the " + renderTexture.getWidth() + "x"
                + renderTexture.getHeight() + " render texture " + renderTexture.getGlTextureName() + " through framebuffer "
                + renderTexture.getFrameBuffer() + "; after it the bound framebuffer is " + bound[0]
                + ", projection restored " + (renderer.getProjectionMatrix() == screenProjection));

        // A goods van of each type, built from the van sprite tree and randomised
        SpriteTreeDiskLoadTask vanLoad = new SpriteTreeDiskLoadTask(renderer, "example/van");
        vanLoad.start();
        drawUntil(renderer, vanLoad::isFinished);
        SpriteTree vanTree = (SpriteTree) vanLoad.child;
        // These six names are the keys of VanTypeRandomiser, so each type it can pick is built
        // once.
        for (String type : new String[]{"openContainer", "tank", "wood", "barrels", "ntv", "container"}) {
            // A new van for each type, built from a fresh "Van" object of the tree, with the photo
            // landscape view passed in.
            GoodsVan van = new GoodsVan(new Train(), vanTree, view, vanTree.build("Van"));
            van.setType(type);
            van.randomise();
            StringBuilder parts = new StringBuilder();
            for (DisplayObject part : van.getContainer().getChildren()) {
                parts.append(' ').append(part.getName());
            }
            print("goods van " + type + ":" + parts);
        }
        vanLoad.dispose();

        // After releaseResources, the print shows whether the renderer is disposed and how many
        // textures the manager still holds.
        renderer.releaseResources();
        print("released: disposed " + renderer.isDisposed() + ", textures " + textureManager.getTextures().size());
    }
}
