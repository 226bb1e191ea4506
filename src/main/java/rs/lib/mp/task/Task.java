/*
 * Drives a task through one life: start runs doInit, then doStart while still running. done,
 * errorFinish and cancel all end in finish, whose finished flag makes the first outcome the only
 * one. dispose cancels a running task, then runs doDispose once. Subclasses override the do hooks;
 * the public flags report progress.
 */
package rs.lib.mp.task;

import app.core.thread.ThreadController;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled. The
 * finish runs doFinish, then onFinishCallback, then onFinishSignal.
 */
public abstract class Task {
    /**
     * A single listener, called after doFinish and before the signal's listeners.
     */
    public Callback onFinishCallback;
    public final Signal<Event> onFinishSignal = new Signal<>();
    private final ThreadController threadController;
    private String name;
    private RsError error;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;

    public Task() {
        // The thread the task is made on is the one it reports on.
        this.threadController = Platform.getCurrentThreadController();
    }

    public void start() {
        // Only one start per task: a second call throws, even after the task has finished.
        if (started || running) {
            throw new IllegalStateException("Task started twice, " + this);
        }
        // Set before doInit, so a cancel inside doInit clears it through finish and the check
        // below skips doStart.
        running = true;
        doInit();
        // Started once doInit has gone through; a task that doInit cancels never started.
        started = true;
        if (running) {
            doStart();
        }
    }

    /**
     * Goes straight to finish and bypasses errorFinish overrides; after any finish it does
     * nothing.
     */
    public final void done() {
        finish();
    }

    /**
     * Once finished, later errors are ignored and the first outcome stays.
     */
    protected void errorFinish(RsError error) {
        if (finished) {
            return;
        }
        this.error = error;
        finish();
    }

    /**
     * Works on a task never started as well, finishing it. doCancel runs while the task still
     * reads as unfinished.
     */
    public final void cancel() {
        if (finished) {
            return;
        }
        cancelled = true;
        doCancel();
        finish();
    }

    /**
     * Only a running task is cancelled, so a finished task keeps its outcome. disposed guards
     * doDispose against a second call.
     */
    public final void dispose() {
        if (disposed) {
            return;
        }
        if (running) {
            cancel();
        }
        disposed = true;
        doDispose();
    }

    private void finish() {
        if (finished) {
            return;
        }
        running = false;
        // Set before any listener runs, so a listener calling done or cancel returns at once.
        finished = true;
        TaskEvent event = new TaskEvent("finish", this);
        doFinish(event);
        Callback callback = onFinishCallback;
        if (callback != null) {
            callback.onFinish(event);
        }
        onFinishSignal.dispatch(event);
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent event) {
    }

    protected void doDispose() {
    }

    public final ThreadController getThreadController() {
        return threadController;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final RsError getError() {
        return error;
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final boolean isSuccess() {
        // Example: a task that finished with an error, or was cancelled, is not a success, and
        // neither is one still running.
        return finished && !cancelled && error == null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", name=" + name;
    }

    public interface Callback {
        void onFinish(TaskEvent event);
    }
}
