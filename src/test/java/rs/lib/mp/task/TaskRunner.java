/*
 * Idles the main looper until the task is finished, polling about every 2 ms and failing with an
 * AssertionError after 5 seconds. The sleep gives work on other threads time to post to the
 * looper.
 */
package rs.lib.mp.task;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper until a task has finished, as the app's main thread would. */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void runUntilFinished(Task task) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!task.isFinished()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not finished: " + task);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }
}
