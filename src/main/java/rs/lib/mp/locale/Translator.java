/*
 * Gives the text shown for an app text and fills numbered placeholders; translate returns its key
 * unchanged, and format translates the pattern first.
 */
package rs.lib.mp.locale;

/** Translates the app's English texts; with no language tables, a text is its own translation. */
public final class Translator {
    private Translator() {
    }

    public static String translate(String key) {
        return key;
    }

    /** Translates the pattern, then puts the i-th argument in place of each "{i}". */
    public static String format(String pattern, Object... args) {
        String result = translate(pattern);
        for (int i = 0; i < args.length; i++) {
            // Every occurrence is replaced, so format("{0} of {1}", 3, 5) gives "3 of 5"; a null
            // argument becomes "null".
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
