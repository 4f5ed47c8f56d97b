package app.control

/**
 * Natural order for names: digit runs compare by value, so "Page 9" sorts before "Page 10".
 * [mode] 1 gives the reverse order; any other value the forward one.
 */
class NaturalStringRules(private val mode: Int) : Comparator<String> {
    override fun compare(left: String, right: String): Int =
        SlideActionController.compareNatural(left, right, mode == 1)
}
