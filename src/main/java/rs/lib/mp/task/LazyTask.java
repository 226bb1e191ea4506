/*
 * Defers building a task until start. doStart posts to the given thread, which calls the factory,
 * listens for the new task's finish and starts it. The inner task's outcome becomes this one's:
 * cancelled, failed with the same error, or done.
 */
package rs.lib.mp.task;

import app.core.thread.ThreadController;
import kotlin.Unit;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/** Builds its task only when started, on the given thread, and finishes as that task does. */
public class LazyTask extends Task {
    private final ThreadController buildThread;
    private final TaskFactory factory;
    private Task task;
    private final EventListener<Event> listener = event -> onTaskFinish();

    public LazyTask(ThreadController buildThread, TaskFactory factory) {
        this.buildThread = buildThread;
        this.factory = factory;
    }

    @Override
    protected void doStart() {
        buildThread.post(() -> {
            // The task may have finished before the posted block runs, for example through cancel;
            // then nothing is built.
            if (!isFinished()) {
                task = factory.build();
                task.onFinishSignal.add(listener);
                task.start();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void doCancel() {
        // Null before the posted build has run. The build then sees this task finished and skips.
        if (task != null) {
            task.cancel();
        }
    }

    private void onTaskFinish() {
        // Ignores the inner finish once this task has finished by other means.
        if (isFinished()) {
            return;
        }
        if (task.isCancelled()) {
            cancel();
        } else if (task.getError() != null) {
            errorFinish(task.getError());
        } else {
            done();
        }
    }
}
