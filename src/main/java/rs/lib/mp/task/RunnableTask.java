/*
 * Runs doRun on a shared pool thread, then posts the outcome back to the thread controller
 * captured when the task was made. Errors from doRun, thrown or reported through errorFinish, are
 * stored in runError and turned into the task's error only on that thread.
 */
package rs.lib.mp.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.thread.ThreadController;
import kotlin.Unit;
import rs.lib.mp.RsError;

/**
 * Runs doRun on a background thread, then finishes on the thread the task was made on. An
 * errorFinish inside doRun is kept and finishes the task there too.
 */
public abstract class RunnableTask extends Task {
    /**
     * A cached pool of daemon threads, shared by all instances; pending runs do not keep the JVM
     * alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RunnableTask");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile because it is written on the pool thread and read on the owner thread.
     */
    private volatile RsError runError;

    public abstract void doRun();

    @Override
    protected void doStart() {
        // Captured on the calling thread before work moves to the pool.
        ThreadController owner = getThreadController();
        executor.execute(() -> {
            try {
                doRun();
            } catch (RuntimeException e) {
                // A RuntimeException becomes an RsError carrying its message, or "null" when the
                // exception has none.
                runError = new RsError("error", String.valueOf(e.getMessage()));
            }
            owner.post(() -> {
                // A task cancelled while doRun ran has finished already, so its result is dropped.
                if (!isFinished()) {
                    RsError error = runError;
                    if (error != null) {
                        // Calls Task's errorFinish directly, because this class's override only
                        // stores the error.
                        super.errorFinish(error);
                    } else {
                        done();
                    }
                }
                return Unit.INSTANCE;
            });
        });
    }

    @Override
    protected void errorFinish(RsError error) {
        // Storing instead of finishing defers the error to the owner thread, even when called
        // there while doRun is still running.
        runError = error;
    }
}
