/*
 * log always forwards to Logger.debug with a "GL: " prefix; it does not itself test TraceFlags.
 */
package rs.lib.mp.trace;

import rs.lib.mp.Logger;

/** Logs GL calls while TraceFlags.enabled is set. */
public final class GlTrace {
    private GlTrace() {
    }

    public static void log(String message) {
        Logger.debug("GL: " + message);
    }
}
