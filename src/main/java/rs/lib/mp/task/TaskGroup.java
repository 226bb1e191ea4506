/*
 * Runs child tasks under one parent task. Each added child's finish signal leads to onChildFinish,
 * which may fail the group, start waiting children or complete it. startReady decides which
 * children may start, and checkComplete calls done once every child has finished. When the group
 * finishes, doFinish cancels the children still running.
 */
package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Runs its children and finishes when all of them have. Children run side by side, except the
 * "successive" ones, each of which waits for the successive child added before it. A child's
 * error fails the group unless it was added with canFail.
 */
public class TaskGroup extends Task {
    public static final String SUCCESSIVE = "successive";
    private final ArrayList<Child> children = new ArrayList<>();
    /**
     * True while super.start runs doInit. Children added and finished there cannot complete the
     * group before doInit has added the rest.
     */
    private boolean starting;
    private final EventListener<Event> childListener = event -> onChildFinish(((TaskEvent) event).getTask());

    public final void add(Task task) {
        add(task, false, null);
    }

    public final void add(Task task, boolean canFail) {
        add(task, canFail, null);
    }

    public final void add(Task task, boolean canFail, String mode) {
        // Any mode but "successive", null included, makes the child run alongside the others.
        children.add(new Child(task, canFail, SUCCESSIVE.equals(mode)));
        task.onFinishSignal.add(childListener);
        // A child added to a running group starts at once, unless an earlier successive child is
        // still unfinished.
        if (isRunning()) {
            startReady();
        }
    }

    public final void remove(Task task) {
        Child child = find(task);
        if (child == null) {
            return;
        }
        task.onFinishSignal.remove(childListener);
        children.remove(child);
        // Removing the last unfinished child completes a running group.
        checkComplete();
    }

    @Override
    public void start() {
        starting = true;
        try {
            super.start();
        } finally {
            starting = false;
        }
        // doInit may have cancelled the group. A running group with no children finishes right
        // here through checkComplete.
        if (isRunning()) {
            startReady();
            checkComplete();
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // A cancelled or failed group stops the children still running.
        cancelChildren();
    }

    @Override
    protected void doDispose() {
        for (Child child : new ArrayList<>(children)) {
            child.task.dispose();
        }
    }

    private void cancelChildren() {
        // After a success every child has finished already, so these cancels return at once.
        for (Child child : new ArrayList<>(children)) {
            child.task.cancel();
        }
    }

    private Child find(Task task) {
        for (Child child : children) {
            if (child.task == task) {
                return child;
            }
        }
        return null;
    }

    /**
     * Example: children S1 (successive), P, S2 (successive). S1 and P start, while S2 waits until
     * S1 finishes. Parallel children never hold back a successive one, and a finished successive
     * child, failed or cancelled, no longer blocks.
     */
    private void startReady() {
        boolean successiveBusy = false;
        for (Child child : new ArrayList<>(children)) {
            // A child that finishes during its own start can end the group, so the loop stops.
            if (!isRunning()) {
                return;
            }
            Task task = child.task;
            if (child.successive) {
                if (successiveBusy) {
                    continue;
                }
                if (!task.isFinished()) {
                    successiveBusy = true;
                }
            }
            if (!task.isRunning() && !task.isFinished()) {
                task.start();
            }
        }
    }

    private void onChildFinish(Task task) {
        if (!isRunning()) {
            return;
        }
        Child child = find(task);
        if (child == null) {
            return;
        }
        // A cancelled child has no error and counts as finished. An error from a canFail child is
        // ignored.
        if (task.getError() != null && !child.canFail) {
            errorFinish(task.getError());
            return;
        }
        startReady();
        checkComplete();
    }

    private void checkComplete() {
        // The group cannot complete while start is still running doInit or after the group has
        // finished.
        if (starting || !isRunning()) {
            return;
        }
        for (Child child : children) {
            if (!child.task.isFinished()) {
                return;
            }
        }
        done();
    }

    private static final class Child {
        final Task task;
        final boolean canFail;
        final boolean successive;

        Child(Task task, boolean canFail, boolean successive) {
            this.task = task;
            this.canFail = canFail;
            this.successive = successive;
        }
    }
}
