/*
 * Finish event carrying the task that finished; Task.finish sends type "finish".
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(type: String, val task: Task) : Event(type)
