/*
 * Holds one global switch, read through isEnabled or the public field.
 */
package rs.lib.mp.pixi;

/** Switch for the engine's debug logging. */
public final class DebugFlags {
    public static boolean enabled;

    private DebugFlags() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
