package app.control

import android.util.ArrayMap
import annotation.TypedAnnotation

/**
 * Map guarded by AccessGate flags; snapshot hands out the live map, so readers must call reset.
 */
class GuardedMap<K, E>(initialMap: ArrayMap<K, E> = ArrayMap<K, E>()) :
    AccessGate() {
    var map: MutableMap<K, E>
    val lock = Any()

    init {
        this.map = initialMap
    }

    /**
     * Keys and values are cast unchecked to K and E, so a wrong type only fails when the entry is
     * used.
     */
    fun put(key: String?, value: TypedAnnotation?) {
        writing = true
        waitForReadingEnd()
        synchronized(lock) { map.put(key as K, value as E) }
        writing = false
    }

    /** Indexed form of [put], as the page stores write entries. */
    operator fun set(key: K, value: E) = put(key as String?, value as TypedAnnotation?)

    operator fun get(key: K): E? {
        // Reads under the lock, without the gate.
        return synchronized(lock) { map.get(key) }
    }

    fun findByKey(key: K): E? = get(key)

    fun isNotEmpty(): Boolean = synchronized(lock) { map.isNotEmpty() }

    fun remove(key: K) {
        writing = true
        waitForReadingEnd()
        synchronized(lock) { map.remove(key) }
        writing = false
    }

    fun clear() {
        writing = true
        waitForReadingEnd()
        synchronized(lock) { map.clear() }
        writing = false
    }

    //Simple access for functions that do not support synchronized
    fun snapshot(log: String): MutableMap<K, E> {
        tag = log
        waitForAccessEnd()
        reading = true
        // Returns the live map, not a copy; writers wait up to about 3 seconds for reset before
        // going ahead.
        return map
    }

    fun reset() {
        reading = false
        tag = "empty"
    }


    /**
     * Collects values under the reading flag, then clears it with reset.
     */
    fun toArrayList(): ArrayList<E> = ArrayList(toList())

    fun toList(): MutableList<E> {
        val list: MutableList<E> = ArrayList<E>()
        val ann = snapshot("ToSaveList")
        for (set in ann.entries) {
            list.add(set.value)
        }
        reset()
        return list
    }

    /** The object stored under [key]; null when none is. */
    fun getObject(key: K): E? = get(key)

    /** The entries of a [snapshot] read; end the read with [releaseEntries]. */
    fun acquireEntries(log: String): MutableSet<MutableMap.MutableEntry<K, E>> = snapshot(log).entries

    fun releaseEntries() = reset()
}
