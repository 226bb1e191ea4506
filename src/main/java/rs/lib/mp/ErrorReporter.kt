/*
 * Sends throwables to Logger.error together with the details collected through put.
 */
package rs.lib.mp

import android.util.Log

/**
 * Reports errors that the app survives: the details put since the last report go out with the
 * error, to the log, and are cleared.
 */
class ErrorReporter {
    companion object {
        private val details = LinkedHashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            // A key put twice keeps only its last value; keys print in the order they were first
            // put.
            synchronized(details) { details[key] = value }
        }

        fun report(e: Throwable) {
            // Reading and clearing under one lock means details put concurrently go into exactly
            // one report.
            val text = synchronized(details) { details.toString().also { details.clear() } }
            Logger.error("report: $e, details=$text\n${Log.getStackTraceString(e)}")
        }
    }
}
