/*
 * Shares shaders and textures through reference counts held in two static lists of (resource,
 * count) pairs. The acquire methods search linearly for a matching entry and raise its count, or
 * create the resource and add it with count 1. The release methods find the matching entry and
 * lower its count, disposing of or deleting the resource when the count is 1. Pairs are immutable,
 * so every count change replaces the list element with a copy. Textures match on file path alone,
 * and shaders on file path and macro set.
 */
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
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Platform;
import rs.lib.mp.texture.GlRenderer;

/**
 * Very simple cache
 * Used for storing shaders and textures
 */
public final class TextureCache {
    public static final TextureCacheCompanion companion = new TextureCacheCompanion();

    private static List<Pair<Shader, Integer>> shaders;

    private static List<Pair<Texture, Integer>> textures;

    public static final class TextureCacheCompanion {

        public final Shader acquireShader(Context context, GlRenderer renderer, String filePath, Set<String> macros) {
            int l = TextureCache.getShaders().size();
            for (int i = 0; i < l; i++) {
                Pair<Shader, Integer> item = TextureCache.getShaders().get(i);
                Shader shader = item.getFirst();
                // Both the path and the macro set must be equal, so the same file with other
                // macros becomes a separate cached shader.
                if (Intrinsics.areEqual(shader.getFilePath(), filePath) && Intrinsics.areEqual(shader.getMacros(), macros)) {
                    TextureCache.getShaders().set(i, item.copy(item.getFirst(), item.getSecond().intValue() + 1));
                    // The copy replaces the element in place, so the re-read returns the same
                    // shader object with its count raised by one.
                    return TextureCache.getShaders().get(i).getFirst();
                }
            }
            Shader shader = new Shader(context, renderer, filePath, macros);
            TextureCache.getShaders().add(new Pair<>(shader, 1));
            return shader;
        }

        public final Texture acquireTexture(Context context, String filePath, int flags) {
            int l = TextureCache.getTextures().size();
            for (int i = 0; i < l; i++) {
                Pair<Texture, Integer> item = TextureCache.getTextures().get(i);
                Texture texture = item.getFirst();
                // Only the path is compared, so a second request for the same path with other
                // flags gets the first texture and its filter settings.
                if (Intrinsics.areEqual(texture.getFilePath(), filePath)) {
                    TextureCache.getTextures().set(i, item.copy(item.getFirst(), item.getSecond().intValue() + 1));
                    return TextureCache.getTextures().get(i).getFirst();
                }
            }
            // A missing file or a failed decode still yields a cached Texture, with an id of 0.
            Texture tex = new Texture(context, filePath, flags);
            TextureCache.getTextures().add(new Pair<>(tex, 1));
            return tex;
        }

        public final void dumpStats() {
            Logger.info("\n");
            String macroList;
            int cacheSize;
            if (TextureCache.getTextures().size() != 0) {
                Logger.info("========= Textures (" + TextureCache.getTextures().size() + ") =========");
                // The texture list is sorted in place, largest memory first; lookups still find
                // entries because they scan linearly.
                CollectionsKt.sortWith(TextureCache.getTextures(), new TextureSizeComparator());
                cacheSize = 0;
                for (Pair<Texture, Integer> entry : TextureCache.getTextures()) {
                    Texture texture = entry.getFirst();
                    int memSize = texture.getMemorySize();
                    cacheSize += memSize;
                    Logger.info("  \"" + texture.getFilePath() + "\" " + texture.getWidth() + "x" + texture.getHeight() + "x" + texture.getBytesPerPixel() + " count:" + entry.getSecond().intValue() + " Mem:" + formatBytes(memSize));
                }
                Logger.info("  Total memory: " + formatBytes(cacheSize));
            }
            if (TextureCache.getShaders().size() != 0) {
                Logger.info("========= Shaders (" + TextureCache.getShaders().size() + ") =========");
                for (Pair<Shader, Integer> entry : TextureCache.getShaders()) {
                    Shader shader = entry.getFirst();
                    macroList = "";
                    for (String macro : shader.getMacros()) {
                        macroList = macroList + macro + " ";
                    }
                    Logger.info("  \"" + shader.getFilePath() + "\" " + macroList + " count:" + entry.getSecond().intValue());
                }
            }
            Logger.info("==================");
        }

        /**
         * Format bytes for displaying
         */
        private final String formatBytes(int bytesTotal) {
            // KB is bytes divided by 1024; MB and GB truncate by integer division before the last
            // division, so 1573376 bytes gives 1536 / 1024.0 = 1.50MB.
            if (bytesTotal < 1024) {
                return bytesTotal + "B";
            } else if (bytesTotal < 1048576) {
                return Platform.format(bytesTotal / 1024.0d, "%.2f") + "KB";
            } else if (bytesTotal < 1073741824) {
                return Platform.format((bytesTotal / 1024) / 1024.0d, "%.2f") + "MB";
            } else {
                return Platform.format((bytesTotal / 1048576) / 1024.0d, "%.2f") + "GB";
            }
        }

        public final boolean releaseShader(Shader shader) {
            int l = TextureCache.getShaders().size();
            for (int i = 0; i < l; i++) {
                Pair<Shader, Integer> item = TextureCache.getShaders().get(i);
                Shader cached = item.getFirst();
                if (Intrinsics.areEqual(cached.getFilePath(), shader.getFilePath()) && Intrinsics.areEqual(cached.getMacros(), shader.getMacros())) {
                    // A count of 1 means this is the last holder: the shader is disposed, its
                    // entry is removed and the method returns true. A larger count is decremented,
                    // the scan continues, and the method then returns false.
                    if (item.getSecond().intValue() == 1) {
                        cached.dispose();
                        TextureCache.getShaders().remove(i);
                        return true;
                    }
                    TextureCache.getShaders().set(i, item.copy(item.getFirst(), item.getSecond().intValue() - 1));
                }
            }
            return false;
        }

        public final boolean releaseTexture(Texture texture) {
            // A null texture is ignored and reported as not released.
            if (texture == null) {
                return false;
            }
            int l = TextureCache.getTextures().size();
            for (int i = 0; i < l; i++) {
                Pair<Texture, Integer> item = TextureCache.getTextures().get(i);
                Texture cached = item.getFirst();
                if (Intrinsics.areEqual(cached.getFilePath(), texture.getFilePath())) {
                    // Same rule as releaseShader: the last release deletes the GL texture and
                    // removes the entry, while earlier ones only decrement and return false.
                    if (item.getSecond().intValue() == 1) {
                        cached.delete();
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
        static final class TextureSizeComparator implements Comparator<Pair<Texture, Integer>> {
            @Override // java.util.Comparator
            public final int compare(Pair<Texture, Integer> a, Pair<Texture, Integer> b) {
                // Arguments are passed as b then a to reverse the natural order, which gives
                // descending memory size.
                return ComparisonsKt.compareValues(b.getFirst().getMemorySize(), a.getFirst().getMemorySize());
            }
        }

        private TextureCacheCompanion() {
        }
    }

    public static final List<Pair<Shader, Integer>> getShaders() {
        return shaders;
    }

    public static final List<Pair<Texture, Integer>> getTextures() {
        return textures;
    }

    static {
        // Both lists are created once at class load and live for the whole process.
        shaders = new ArrayList<>();
        textures = new ArrayList<>();
    }
}
