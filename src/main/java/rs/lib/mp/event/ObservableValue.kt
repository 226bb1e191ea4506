/*
 * Pairs a value with a Signal. After dispose, setting still works but reaches no listener.
 */
package rs.lib.mp.event

/** A value whose every set, the same value too, is dispatched through [onChange]. */
class ObservableValue<T>(initial: T) {
    val onChange = Signal<T>()

    var value: T = initial
        set(value) {
            field = value
            onChange.dispatch(value)
        }

    fun dispose() {
        onChange.removeAll()
    }
}
