/*
 * Null-tolerant string equality: equal(null, null) is true, equal(null, "a") is false.
 */
package rs.lib.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** True when both are null or both hold the same characters. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
