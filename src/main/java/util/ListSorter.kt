package util

/**
 * Sorting under the name the callers use.
 */
object ListSorter {
    /** Sorts [list] in place with [comparator]; equal elements keep their order. */
    @JvmStatic
    fun <T> sortWith(list: MutableList<T>, comparator: Comparator<in T>) {
        list.sortWith(comparator)
    }
}
