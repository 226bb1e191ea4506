/*
 * Drives TaskGroup with Step children that finish only when the test calls done() or fail(). Each
 * start is logged to show which children run at once and which wait. The tests cover completion,
 * an empty group, failure, optional children, successive ordering, children added while the group
 * runs, and cancelling.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskGroupTest {
    /**
     * Start order of all Steps in one test.
     */
    private final List<String> log = new ArrayList<>();

    /** Logs its start and finishes when told to. */
    private class Step extends Task {
        Step(String name) {
            setName(name);
        }

        @Override
        protected void doStart() {
            log.add("start " + getName());
        }

        /**
         * The second RsError argument is what getMessage() returns in the checks below.
         */
        void fail() {
            errorFinish(new RsError("error", getName() + " failed"));
        }
    }

    @Test
    public void finishesWhenAllChildrenHave() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        Step b = new Step("b");
        group.add(a);
        group.add(b);
        group.start();

        // By default both children start as soon as the group starts.
        assertEquals(List.of("start a", "start b"), log);
        a.done();
        assertFalse(group.isFinished());
        b.done();
        assertTrue(group.isSuccess());
    }

    @Test
    public void emptyGroupFinishesAtStart() {
        TaskGroup group = new TaskGroup();
        group.start();
        assertTrue(group.isSuccess());
    }

    @Test
    public void failingChildFailsGroupAndCancelsTheRest() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        Step b = new Step("b");
        group.add(a);
        group.add(b);
        group.start();
        a.fail();

        // The group takes the failing child's error and cancels the child still running.
        assertEquals("a failed", group.getError().getMessage());
        assertTrue(b.isCancelled());
    }

    @Test
    public void optionalChildMayFail() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        Step b = new Step("b");
        // true marks a as optional: its failure stays on a, and the group succeeds once b is done.
        group.add(a, true);
        group.add(b);
        group.start();
        a.fail();
        b.done();

        assertTrue(group.isSuccess());
        assertEquals("a failed", a.getError().getMessage());
    }

    @Test
    public void successiveChildrenRunOneAfterAnother() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        Step b = new Step("b");
        Step c = new Step("c");
        // "successive" makes b wait for a; c has no mark and starts at once, and its finishing
        // does not start b.
        group.add(a, false, "successive");
        group.add(b, false, "successive");
        group.add(c);
        group.start();

        assertEquals(List.of("start a", "start c"), log);
        c.done();
        a.done();
        assertEquals(List.of("start a", "start c", "start b"), log);
        b.done();
        assertTrue(group.isSuccess());
    }

    @Test
    public void childAddedWhileRunningIsWaitedFor() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        GlTask late = new GlTask();
        // late is added from a's finish callback, and the group still waits for it.
        a.onFinishCallback = event -> group.add(late);
        group.add(a);
        group.start();
        a.done();

        assertFalse(group.isFinished());
        late.done();
        assertTrue(group.isSuccess());
    }

    @Test
    public void cancelCancelsChildrenAndSetsNoError() {
        TaskGroup group = new TaskGroup();
        Step a = new Step("a");
        group.add(a);
        group.start();
        group.cancel();

        assertTrue(a.isCancelled());
        assertTrue(group.isCancelled());
        assertFalse(group.isSuccess());
        // Cancelling leaves the group cancelled but not successful, with no error set.
        assertNull(group.getError());
    }
}
