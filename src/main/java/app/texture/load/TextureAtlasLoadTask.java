/*
 * Loads a texture atlas from an image and a binary manifest, found either by a base path
 * (optionally under a dpi subfolder) or by two resource ids. doInit puts a texture load and a
 * manifest load into an inner group, mainTask. When mainTask finishes, its listener adds a GlTask
 * to this group and posts the atlas build to the renderer's thread, which completes that GlTask.
 * buildAtlas sets filtering, dpiId, hackScale and the path on the loaded texture and wraps it with
 * the parsed manifest. The public settings fields must be set before the task starts, since doInit
 * and buildAtlas read them.
 */
package app.texture.load;

import android.content.Context;

import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.atlas.bin.Manifest;
import app.atlas.bin.ObjectLoadTask;
import rs.lib.mp.Dpi;
import rs.lib.mp.Logger;
import rs.lib.mp.atlas.AtlasSource;
import rs.lib.mp.atlas.BinAtlasSource;
import rs.lib.mp.texture.BitmapTexture;
import rs.lib.mp.texture.GlRenderer;
import rs.lib.mp.texture.GlTexture;
import rs.lib.mp.texture.SimpleTextureLoadTask;
import rs.lib.mp.texture.TextureLoadTask;
import rs.lib.mp.pixi.DebugFlags;
import rs.lib.mp.graphics.TextureAtlas;
import rs.lib.mp.task.GlTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

public final class TextureAtlasLoadTask extends TaskGroup {
    public static final Companion companion = new Companion();
    
    private String path;
    /**
     * -1 means no dpi folder; any other value indexes the Dpi folder names in doInit and is also
     * set on the texture.
     */
    public int dpiId = -1;
    public int filtering;
    public float hackScale = 1.0f;
    /**
     * Passed to both texture constructors in doInit.
     */
    public int extraHeight = -1;
    /**
     * Only "png" produces a texture load; any other value leaves pngPath null so no texture task
     * is created.
     */
    private String extension = "png";
    private int format = -1;
    private boolean fromAssets;

    /**
     * Read only in resource mode, where it names the manifest resource.
     */
    private int binResourceId = -1;

    private int pngResourceId = -1;
    private Context context;
    /**
     * One instance, attached to mainTask on each doInit.
     */
    private final Task.Callback finishListener = new MainTaskFinishListener(this);

    public static final class MainTaskFinishListener implements Task.Callback {
        final TextureAtlasLoadTask owner;

        MainTaskFinishListener(TextureAtlasLoadTask owner) {
            this.owner = owner;
        }

        @Override
        public void onFinish(TaskEvent event) {
            // A cancelled or failed inner group ends here with no atlas; a failure is only logged,
            // with the path.
            if (owner.mainTask.isCancelled()) {
                return;
            }
            if (owner.mainTask.getError() != null) {
                Logger.log("TextureAtlasLoadTask error=" + owner.mainTask.getError() + ", path=" + owner.getPath());
                return;
            }
            GlTask glTask = new GlTask();
            glTask.setName("TextureAtlasLoadTask, glTask");
            // Added before posting, so the group already holds the pending GlTask when the
            // renderer thread runs the build.
            owner.add(glTask);
            // The atlas is built on the renderer's thread
            owner.renderer.getThreadController().post(new GlTaskCompletion(this, glTask));
        }

        /**
         * Wraps the posted build as a Kotlin Function0 that returns Unit.
         */
        static final class GlTaskCompletion extends Lambda implements Function0 {
            final MainTaskFinishListener listener;
            final GlTask task;

            @Override
            public Object invoke() {
                doInvoke();
                return Unit.INSTANCE;
            }

            public final void doInvoke() {
                // The owner can be cancelled or disposed between the post and the run; then
                // nothing is built and the GlTask is left as it is.
                if (listener.owner.isCancelled()) {
                    return;
                }
                if (listener.owner.isDisposed()) {
                    return;
                }
                Manifest result = listener.owner.binLoadTask.getResult();
                if (result == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                BinAtlasSource atlasSource = new BinAtlasSource(result);
                TextureAtlasLoadTask owner = listener.owner;
                owner.atlas = owner.buildAtlas(atlasSource);
                // Only the manifest task leaves mainTask; the texture task stays in it.
                listener.owner.mainTask.remove(listener.owner.binLoadTask);
                // Done is called only after atlas is assigned, so the atlas is set by the time the
                // GlTask completes.
                task.done();
            }

            GlTaskCompletion(MainTaskFinishListener listener, GlTask task) {
                super(0);
                this.listener = listener;
                this.task = task;
            }
        }
    }

    private TextureAtlas atlas;

    private ObjectLoadTask<Manifest> binLoadTask;
    private TaskGroup mainTask;
    private String pngPath;
    private GlRenderer renderer;
    private TextureLoadTask baseTextureTask;

    public interface AtlasReadyCallback {
        void onReady(TextureAtlas atlas);
    }

    /**
     * Both parsers read the buffer as a Manifest root and throw on null; this one serves path
     * loads, AtlasResourceParser serves resource loads.
     */
    public static final class AtlasBinParser implements ObjectLoadTask.Parser<Manifest> {
        AtlasBinParser() {
        }

        @Override
        public Manifest parse(ByteBuffer byteBuffer) {
            if (byteBuffer != null) {
                return Manifest.companion.getRootAsManifest(byteBuffer);
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    public static final class AtlasResourceParser implements ObjectLoadTask.Parser<Manifest> {
        AtlasResourceParser() {
        }

        @Override
        public Manifest parse(ByteBuffer byteBuffer) {
            if (byteBuffer != null) {
                return Manifest.companion.getRootAsManifest(byteBuffer);
            }
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * The path has no extension; doInit appends ".png" and ".bin", and setPath also names the
     * task.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, String path, boolean fromAssets) {
        this.renderer = renderer;
        setPath(path);
        this.fromAssets = fromAssets;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Defaults fromAssets to true.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, String path) {
        this(renderer, path, true);
    }

    /**
     * Path stays null here, so doInit takes the resource branch and buildAtlas gives the texture a
     * null name.
     */
    public TextureAtlasLoadTask(GlRenderer renderer, Context context, int pngResourceId, int binResourceId) {
        this.renderer = renderer;
        this.context = context;
        this.pngResourceId = pngResourceId;
        this.binResourceId = binResourceId;
        setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
    }

    public final String getPath() {
        return this.path;
    }

    public final TextureAtlas getAtlas() {
        return this.atlas;
    }

    /**
     * Answers through the callback at once rather than waiting for the load; see notifyReady.
     */
    public final void loadAtlas(AtlasReadyCallback callback) {
        notifyReady(callback);
    }

    public final void setPath(String path) {
        this.path = path;
        setName("TextureAtlasLoadTask, path=" + this.path);
    }

    /**
     * Changes the loaded base texture in place; called on the renderer thread by GlTaskCompletion
     * or directly by notifyReady.
     */
    private final TextureAtlas buildAtlas(AtlasSource atlasSource) {
        GlTexture glTexture = this.baseTextureTask.texture;
        glTexture.setFiltering(this.filtering);
        glTexture.setDpiId(this.dpiId);
        glTexture.setHackScale(this.hackScale);
        glTexture.setName(this.path);
        return new TextureAtlas(glTexture, atlasSource);
    }

    private final void notifyReady(AtlasReadyCallback callback) {
        // A successful task whose doInit returned early never built an atlas, so the callback can
        // get null here too.
        if (isSuccess()) {
            callback.onReady(this.atlas);
            return;
        }
        // Before start, or after doInit returned early, there is no load to build from.
        if (this.binLoadTask == null || !this.binLoadTask.isSuccess()) {
            callback.onReady(null);
            return;
        }
        if (!this.baseTextureTask.isSuccess()) {
            callback.onReady(null);
            return;
        }
        // Both loads succeeded but the posted build has not run, so the atlas is built on the
        // caller's thread; the posted build may later replace it.
        Manifest result = this.binLoadTask.getResult();
        if (result == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.atlas = buildAtlas(new BinAtlasSource(result));
        this.mainTask.remove(this.binLoadTask);
        callback.onReady(this.atlas);
    }

    @Override
    protected void doInit() {
        // Reset on each init so a non-png extension never reuses an earlier path.
        this.pngPath = null;
        String extendPath = this.path;
        // With neither a path nor a context plus image resource id, doInit adds no subtasks.
        if (extendPath == null && (this.context == null || this.pngResourceId == -1)) {
            return;
        }
        // A disposed renderer makes the task cancel itself before any subtask is created.
        if (this.renderer.isDisposed()) {
            cancel();
            return;
        }
        this.mainTask = new TaskGroup();
        this.mainTask.setName("TextureAtlasLoadTask.mainTask");
        if (this.dpiId != -1) {
            if (extendPath != null) {
                // The dpi folder goes right in front of the file name
                int slash = extendPath.lastIndexOf("/");
                String parentPath = null;
                if (slash != -1) {
                    parentPath = extendPath.substring(0, slash);
                    extendPath = extendPath.substring(slash + 1);
                }
                extendPath = Dpi.companion.getFolderNames()[this.dpiId] + "/" + extendPath;
                if (parentPath != null) {
                    extendPath = parentPath + "/" + extendPath;
                }
            } else {
                // A dpiId set in resource mode has no path to extend, so init fails here.
                throw new IllegalStateException("Required value was null.");
            }
        }
        Context context = this.context;
        if (extendPath != null) {
            if ("png".equals(this.extension)) {
                this.pngPath = extendPath + ".png";
            }
            String pngPath = this.pngPath;
            if (pngPath != null) {
                BitmapTexture bitmapTexture = new BitmapTexture(this.renderer.getTextureManager(), pngPath, this.fromAssets, this.extraHeight);
                SimpleTextureLoadTask textureLoadTask = new SimpleTextureLoadTask(bitmapTexture);
                this.baseTextureTask = textureLoadTask;
                this.mainTask.add(textureLoadTask);
            }
            // The manifest uses the same base path with ".bin" whether or not a texture task was
            // made.
            String binPath = extendPath + ".bin";
            ObjectLoadTask<Manifest> binLoadTask = new ObjectLoadTask<>(binPath, this.fromAssets, new AtlasBinParser());
            this.mainTask.add(binLoadTask);
            this.binLoadTask = binLoadTask;
        } else if (context != null && this.pngResourceId != -1) {
            SimpleTextureLoadTask textureLoadTask = new SimpleTextureLoadTask(this.renderer, context, this.pngResourceId, this.extraHeight);
            this.baseTextureTask = textureLoadTask;
            this.mainTask.add(textureLoadTask);
            ObjectLoadTask<Manifest> binLoadTask = new ObjectLoadTask<>(context, this.binResourceId, new AtlasResourceParser());
            this.mainTask.add(binLoadTask);
            this.binLoadTask = binLoadTask;
        }
        // Set before mainTask joins this group, so the listener is in place whenever mainTask
        // finishes.
        this.mainTask.onFinishCallback = this.finishListener;
        add(this.mainTask);
    }

    @Override
    protected void doDispose() {
        // The atlas exists only after a success with something loaded; the texture is disposed
        // whenever doInit made one.
        if (isSuccess() && this.atlas != null) {
            this.atlas.dispose();
        }
        TextureLoadTask textureLoadTask = this.baseTextureTask;
        if (textureLoadTask != null) {
            // A texture load still running is cancelled before its texture is disposed.
            if (!textureLoadTask.isFinished()) {
                textureLoadTask.cancel();
            }
            textureLoadTask.texture.dispose();
        }
        ObjectLoadTask<Manifest> binLoadTask = this.binLoadTask;
        // Only an unfinished manifest load is cancelled; a finished one needs nothing further.
        if (binLoadTask != null && !binLoadTask.isFinished()) {
            binLoadTask.cancel();
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // Logging only, after the base finish handling.
        if (DebugFlags.isEnabled()) {
            Logger.log("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + getName());
        }
    }
}
