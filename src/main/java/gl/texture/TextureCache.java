package gl.texture;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import rs.lib.mp.Logger;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Platform;
import rs.lib.mp.texture.GlRenderer;

/**
 * Very simple cache
 * Used for storing shaders and textures
 */
public final class TextureCache {
    /**
     * All state is static and shared, so every caller works on the same two lists.
     */
    public static final TextureCacheCompanion companion = new TextureCacheCompanion(null);

    /**
     * One entry per distinct file path and macro set, paired with the number of outstanding
     * acquires.
     */
    private static List<Pair<Shader, Integer>> shaders;

    /**
     * Entries are keyed by file path only; the flags of a later acquire are ignored and the first
     * loaded texture is returned as it is.
     */
    private static List<Pair<Texture, Integer>> textures;

    public static final class TextureCacheCompanion {

        /**
         * Returns the cached shader when both the path and the macro set are equal, adding one to
         * its count. Otherwise it builds a new shader with a count of 1. Macro sets are compared
         * with equals, so element order does not matter.
         */
        public final Shader acquireShader(Context context, GlRenderer renderer, String filePath, Set<String> macros) {
            int l = TextureCache.getShaders().size();
            for (int i = 0; i < l; i++) {
                Pair<Shader, Integer> item = (Pair<Shader, Integer>) TextureCache.getShaders().get(i);
                Shader shader = item.getFirst();
                if (Intrinsics.areEqual(shader.getFilePath(), filePath) && Intrinsics.areEqual(shader.getMacros(), macros)) {
                    // Pair is immutable, so the count is bumped by replacing the entry at the same
                    // index.
                    TextureCache.getShaders().set(i, item.copy(item.getFirst(), item.getSecond().intValue() + 1));
                    return ((Pair<Shader, Integer>) TextureCache.getShaders().get(i)).getFirst();
                }
            }
            Shader shader2 = new Shader(context, renderer, filePath, macros);
            List shaders = TextureCache.getShaders();
            shaders.add(new Pair<>(shader2, 1));
            return shader2;
        }

        /**
         * The flags are used only when the texture is not cached yet.
         */
        public final Texture acquireTexture(Context context, String filePath, int flags) {
            int l = TextureCache.getTextures().size();
            for (int i = 0; i < l; i++) {
                Pair<Texture, Integer> item = (Pair<Texture, Integer>) TextureCache.getTextures().get(i);
                Texture texture = item.getFirst();
                if (Intrinsics.areEqual(texture.getFilePath(), filePath)) {
                    TextureCache.getTextures().set(i, item.copy(item.getFirst(), item.getSecond().intValue() + 1));
                    return ((Pair<Texture, Integer>) TextureCache.getTextures().get(i)).getFirst();
                }
            }
            Texture tex = new Texture(context, filePath, flags);
            List textures = TextureCache.getTextures();
            textures.add(new Pair<>(tex, 1));
            return tex;
        }

        public final void dumpStats() {
            Logger.info("\n");
            String s;
            int cacheSize;
            if (TextureCache.getTextures().size() != 0) {
                Logger.info("========= Textures (" + TextureCache.getTextures().size() + ") =========");
                // Sorts the shared list in place, largest first. Lookups go by key, not index, so
                // acquire and release still work afterwards.
                CollectionsKt.sortWith(TextureCache.getTextures(), new TextureSizeComparator());
                cacheSize = 0;
                for (Pair<Texture, Integer> next : (List<Pair<Texture, Integer>>) TextureCache.getTextures()) {
                    Texture texture = next.getFirst();
                    int memSize = texture.getMemorySize();
                    cacheSize += memSize;
                    Logger.info("  \"" + texture.getFilePath() + "\" " + texture.getWidth() + "x" + texture.getHeight() + "x" + texture.getBytesPerPixel() + " count:" + next.getSecond().intValue() + " Mem:" + formatBytes(memSize));
                }
                Logger.info("  Total memory: " + formatBytes(cacheSize));
            }
            if (TextureCache.getShaders().size() != 0) {
                Logger.info("========= Shaders (" + TextureCache.getShaders().size() + ") =========");
                for (Pair<Shader, Integer> entry : (List<Pair<Shader, Integer>>) TextureCache.getShaders()) {
                    Shader shader = entry.getFirst();
                    // Macros are listed separated by single spaces.
                    s = "";
                    for (String str : shader.getMacros()) {
                        s = s + str + " ";
                    }
                    Logger.info("  \"" + shader.getFilePath() + "\" " + s + " count:" + entry.getSecond().intValue());
                }
            }
            Logger.info("==================");
        }

        /**
         * Format bytes for displaying
         */
        private final String formatBytes(int bytesTotal) {
            if (bytesTotal < 1024) {
                return bytesTotal + "B";
            } else if (bytesTotal < 1048576) {
                double d = (double) bytesTotal;
                Double.isNaN(d);
                return Platform.format(d / 1024.0d, "%.2f") + "KB";
            } else if (bytesTotal < 1073741824) {
                double d2 = (double) (bytesTotal / 1024);
                Double.isNaN(d2);
                return Platform.format(d2 / 1024.0d, "%.2f") + "MB";
            } else {
                double d3 = (double) (bytesTotal / 1048576);
                Double.isNaN(d3);
                return Platform.format(d3 / 1024.0d, "%.2f") + "GB";
            }
        }

        /**
         * Matches by path and macros, not by identity. Returns true only when the last reference
         * is dropped and the shader is disposed. A mere decrement, or no match, returns false.
         */
        public final boolean releaseShader(Shader shader) {
            int l = TextureCache.getShaders().size();
            for (int i = 0; i < l; i++) {
                Pair<Shader, Integer> item = (Pair<Shader, Integer>) TextureCache.getShaders().get(i);
                Shader shader2 = item.getFirst();
                if (Intrinsics.areEqual(shader2.getFilePath(), shader.getFilePath()) && Intrinsics.areEqual(shader2.getMacros(), shader.getMacros())) {
                    if (item.getSecond().intValue() == 1) {
                        shader2.dispose();
                        // Returns right after removing, because the loop bound was taken before
                        // the list shrank.
                        TextureCache.getShaders().remove(i);
                        return true;
                    }
                    TextureCache.getShaders().set(i, item.copy(item.getFirst(), item.getSecond().intValue() - 1));
                }
            }
            return false;
        }

        /**
         * Returns false for null. Otherwise it follows the same counting rules as releaseShader,
         * matching on file path only.
         */
        public final boolean releaseTexture(Texture texture) {
            if (texture == null) {
                return false;
            }
            int l = TextureCache.getTextures().size();
            for (int i = 0; i < l; i++) {
                Pair<Texture, Integer> item = (Pair<Texture, Integer>) TextureCache.getTextures().get(i);
                Texture texture2 = item.getFirst();
                if (Intrinsics.areEqual(texture2.getFilePath(), texture.getFilePath())) {
                    if (item.getSecond().intValue() == 1) {
                        texture2.delete();
                        TextureCache.getTextures().remove(i);
                        return true;
                    }
                    TextureCache.getTextures().set(i, item.copy(item.getFirst(), item.getSecond().intValue() - 1));
                }
            }
            return false;
        }

        /**
         * Orders cached textures by memory size, largest first
         */
        static final class TextureSizeComparator<T> implements Comparator<T> {
            @Override // java.util.Comparator
            public final int compare(T t, T t2) {
                // The arguments are swapped so that larger memory sizes sort first.
                return ComparisonsKt.compareValues(((Pair<Texture, Integer>) t2).getFirst().getMemorySize(), ((Pair<Texture, Integer>) t).getFirst().getMemorySize());
            }
        }

        private TextureCacheCompanion() {
        }

        public /* synthetic */ TextureCacheCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final List getShaders() {
        return shaders;
    }

    public static final List getTextures() {
        return textures;
    }

    static {
        shaders = new ArrayList();
        textures = new ArrayList();
    }
}
