/*
 * Holds an ordered listener list that skips a listener already present. It dispatches over a copy,
 * so the list may change during a dispatch.
 */
package rs.lib.mp.event

/** Calls its listeners in the order they were added. */
class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * Each call makes a new wrapper, so the same function added twice runs twice and only
     * removeAll can take it out.
     */
    fun add(listener: (T?) -> Unit) = add(EventListener<T> { listener(it) })

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun dispatch(value: T?) {
        // A listener removed by an earlier one in this dispatch is not called.
        for (listener in ArrayList(listeners)) {
            if (listeners.contains(listener)) listener.onEvent(value)
        }
    }
}
