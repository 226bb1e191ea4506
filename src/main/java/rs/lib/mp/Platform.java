/*
 * Keeps the application context and maps threads to ThreadControllers. Each thread may register
 * its own through a thread-local. The main thread falls back to a shared controller on the main
 * looper, built on first use.
 */
package rs.lib.mp;

import android.content.Context;
import android.os.Looper;

import java.util.Locale;

import app.core.thread.ThreadController;

/** The app's context and the thread controllers: the main thread's and the calling thread's. */
public final class Platform {
    public static final PlatformCompanion companion = new PlatformCompanion();
    private static final ThreadLocal<ThreadController> current = new ThreadLocal<>();
    private static ThreadController mainThread;

    private Platform() {
    }

    public static String format(double value, String pattern) {
        // Locale.US fixes the decimal separator: format(1.5, "%.2f") gives "1.50" even on a device
        // set to a comma locale.
        return String.format(Locale.US, pattern, value);
    }

    /**
     * synchronized so that two threads asking at once share one controller.
     */
    public static synchronized ThreadController getMainThread() {
        Looper looper = Looper.getMainLooper();
        if (mainThread == null || mainThread.getLooper() != looper) {
            mainThread = new ThreadController(looper);
        }
        return mainThread;
    }

    /** The controller the calling thread registered, else the main thread's on it; null elsewhere. */
    public static ThreadController getCurrentThreadController() {
        ThreadController controller = current.get();
        if (controller != null) {
            return controller;
        }
        return Looper.myLooper() == Looper.getMainLooper() ? getMainThread() : null;
    }

    public static void setCurrentThreadController(ThreadController controller) {
        if (controller == null) {
            // Null removes the entry, so the thread falls back as if it had never registered.
            current.remove();
        } else {
            current.set(controller);
        }
    }

    public static final class PlatformCompanion {
        private Context context;

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            // Only the application context is stored, so an activity passed in is not held by this
            // field.
            this.context = context.getApplicationContext();
        }
    }
}
