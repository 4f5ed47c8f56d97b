package app.grid

// Every kind returns the wrapped comparison's result unchanged.
internal class Function2ComparatorA(
    private val kind: Int,
    private val comparison: (Any, Any) -> Int,
) : java.util.Comparator<Any> {
    /**
     * Passes the wrapped function's result through unchanged, including its 1 or 0.
     */
    override fun compare(left: Any, right: Any): Int = comparison(left, right)
}
