package rs.lib.mp.event

/**
 * Calls its listeners in the order they were added. A signal made with once = true drops each
 * listener after calling it.
 */
class Signal<T>(private val once: Boolean = false) {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun add(listener: (T?) -> Unit) = add(EventListener<T> { listener(it) })

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun dispatch(value: T?) {
        val current = ArrayList(listeners)
        if (once) listeners.clear()
        // A listener removed by an earlier one in this dispatch is not called.
        for (listener in current) {
            if (once || listeners.contains(listener)) listener.onEvent(value)
        }
    }
}
