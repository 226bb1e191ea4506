/*
 * Holds app-wide constant values; the private constructor prevents instances.
 */
package app.core;

public final class Constants {
    /** How far, in pixels along either axis, a touch may move and still be a tap. */
    public static final int TAP_SLOP = 10;

    private Constants() {
    }
}
