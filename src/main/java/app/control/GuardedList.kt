package app.control

/**
 * List guarded by AccessGate flags; readers take a snapshot and must call reset when done.
 */
class GuardedList<E>(list: ArrayList<E> = ArrayList<E>()) :
    AccessGate() {
    var items: MutableList<E>
    var snapshot: List<E>? = null
    val lock = Any()

    init {
        items = list
    }

    //Simple access for functions that do not support synchronized
    fun snapshot(log: String): List<E> {
        tag = log
        val current = snapshot
        // A cached snapshot is returned without waiting and without setting reading again.
        if (current != null) return current
        waitForAccessEnd()
        reading = true
        // The copy stays cached until the next add or insertAt clears it.
        val copy = items.toList()
        snapshot = copy

        return copy
    }

    /**
     * Clears only the reading flag; the cached snapshot is kept.
     */
    fun reset() {
        reading = false
        tag = "empty"
    }

    fun add(`object`: E) {
        // Dropping the snapshot before and after the write means later snapshot calls copy the
        // list again, including this item.
        snapshot = null
        writing = true
        // The wait gives up after about 3 seconds, so the write can run while a reader still holds
        // the flag.
        waitForReadingEnd()
        synchronized(lock) { items.add(`object`) }
        snapshot = null
        writing = false
    }

    fun insertAt(index: Int, `object`: E) {
        snapshot = null
        writing = true
        waitForReadingEnd()
        synchronized(lock) { items.add(index, `object`) }
        snapshot = null
        writing = false
    }

    fun clear() {
        snapshot = null
        writing = true
        waitForReadingEnd()
        synchronized(lock) { items.clear() }
        snapshot = null
        writing = false
    }
}
