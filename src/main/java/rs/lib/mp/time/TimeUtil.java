/*
 * Wall-clock milliseconds since the epoch; they shift if the device clock is changed.
 */
package rs.lib.mp.time;

public final class TimeUtil {
    private TimeUtil() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
