/*
 * Makes a new task on demand; LazyTask calls build once it starts.
 */
package rs.lib.mp.task;

public interface TaskFactory {
    Task build();
}
