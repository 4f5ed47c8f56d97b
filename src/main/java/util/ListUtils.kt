package util

/**
 * List helpers under the names the callers use (the shrinker's outlined collection calls).
 */
object ListUtils {
    /** First element, or null for an empty list. */
    @JvmStatic
    fun <T> first(list: List<T>): T? = list.firstOrNull()

    /** Last element, or null for an empty list. */
    @JvmStatic
    fun <T> last(list: List<T>): T? = list.lastOrNull()

    // The same look-ups under the names the editor calls them by.
    fun <T> firstOrNull(list: List<T>): T? = list.firstOrNull()
    fun <T> lastOrNull(list: List<T>): T? = list.lastOrNull()
    fun <T> firstValue(list: List<T>): T? = list.firstOrNull()

    @JvmStatic
    fun <T> lastItem(list: List<T>): T = list.last()

    /** Element at [index], or null when the index is outside the list. */
    @JvmStatic
    fun <T> getOrNull(index: Int, list: List<T>): T? = list.getOrNull(index)

    @JvmStatic
    fun <T> elementAtOrNull(index: Int, list: List<T>): T? = list.getOrNull(index)

    /** A new list holding the items, in order. */
    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> toList(items: Array<out T>): List<T> = items.toList()

    /** Smallest rect holding every rect of [list], or null for an empty list. */
    @JvmStatic
    fun unionRect(list: List<android.graphics.RectF>): android.graphics.RectF? {
        if (list.isEmpty()) return null
        val out = android.graphics.RectF(list[0])
        for (i in 1 until list.size) out.union(list[i])
        return out
    }
}
