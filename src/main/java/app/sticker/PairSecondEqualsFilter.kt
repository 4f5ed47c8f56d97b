/*
 * Predicate true when a pair's second value equals expected; a null second never matches.
 */
package app.sticker

class PairSecondEqualsFilter(private val expected: String) :
    (Pair<*, String?>) -> Boolean {
    override fun invoke(pair: Pair<*, String?>): Boolean {
        return pair.second == expected
    }
}
