/*
 * Every method funnels into write, which prints to android.util.Log and appends "tag: message" to
 * a bounded queue that log reads back.
 */
package rs.lib.mp

import android.util.Log

/**
 * The app's log: writes to android.util.Log and keeps the last lines, which error messages quote
 * through [log].
 */
object Logger {
    private const val TAG = "yo"
    private const val KEPT_LINES = 100
    /**
     * Holds at most KEPT_LINES entries, so the 101st line pushes out the oldest.
     */
    private val lines = ArrayDeque<String>()

    /** The last lines logged, oldest first. */
    @JvmStatic
    val log: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    @JvmStatic
    fun log(message: String) = write(Log.INFO, TAG, message)

    @JvmStatic
    fun info(message: String) = write(Log.INFO, TAG, message)

    @JvmStatic
    fun info(tag: String, message: String) = write(Log.INFO, tag, message)

    @JvmStatic
    fun debug(message: String) = write(Log.DEBUG, TAG, message)

    @JvmStatic
    fun debug(tag: String, format: String, vararg args: Any?) = write(Log.DEBUG, tag, String.format(format, *args))

    @JvmStatic
    fun error(message: String) = write(Log.ERROR, TAG, message)

    private fun write(priority: Int, tag: String, message: String) {
        // Printed outside the lock, so concurrent writers may reach Log and the queue in different
        // orders.
        Log.println(priority, tag, message)
        synchronized(lines) {
            lines.addLast("$tag: $message")
            if (lines.size > KEPT_LINES) lines.removeFirst()
        }
    }
}
