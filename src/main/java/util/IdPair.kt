package util

/**
 * An item of the document tab list: [a] is the tab's stable id, [b] the document key.
 */
class IdPair<A, B>(@JvmField val a: A, @JvmField val b: B) {
    val second: B
        get() = b
}
