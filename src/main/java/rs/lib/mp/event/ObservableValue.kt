package rs.lib.mp.event

/** A value whose changes are dispatched through [onChange]. */
class ObservableValue<T>(initial: T) {
    val onChange = Signal<T>()

    var value: T = initial
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(value)
        }

    fun dispose() {
        onChange.removeAll()
    }
}
