/*
 * Both flags start false and are plain static fields that callers read directly.
 */
package rs.lib.mp;

/** Switches for tracing GL calls and loads, and for the app's debug behaviour. */
public final class TraceFlags {
    public static boolean enabled;
    public static boolean isDebug;

    private TraceFlags() {
    }
}
