/*
 * Compares strings in natural order. Each text is trimmed and split into runs of digits and
 * non-digits, then the runs are compared pair by pair, with all-digit runs compared by numeric
 * value so that "file2" sorts before "file10". splitDigits feeds compareNatural, which falls back
 * to plain String comparison when no pair differs.
 */
package app.control

import java.util.regex.Pattern

object SlideActionController {

    @JvmField
    val NUMBER_PATTERN: Pattern = Pattern.compile("\\d+")
    @JvmField
    val sortRules: NaturalStringRules = NaturalStringRules(0)
    @JvmField
    val reverseRules: NaturalStringRules = NaturalStringRules(1)
    init {
        Pattern.compile("^[0-9]*")
        Pattern.compile("[^0-9]+")
        Pattern.compile("[\\d]+")
    }

    // Splits the text into alternating runs of ASCII digits and non-digits
    @JvmStatic
    fun splitDigits(value: String): ArrayList<String> {
        val parts = ArrayList<String>()
        val firstOrNull = value.getOrNull(0)
        // An empty string yields one empty part rather than an empty list; otherwise, for example,
        // "a12b" becomes ["a", "12", "b"].
        if (firstOrNull == null) {
            parts.add(value)
            return parts
        } else {
            var chunk = StringBuilder()
            var chunkIsDigit = firstOrNull in '0'..'9'
            value.forEach {
                val isDigit = it in '0'..'9'
                if (isDigit == chunkIsDigit) {
                    chunk.append(it)
                } else {
                    parts.add(chunk.toString())
                    chunk = StringBuilder()
                    chunk.append(it)
                    chunkIsDigit = isDigit
                }
            }
            if (chunk.isNotEmpty()) {
                parts.add(chunk.toString())
            }
            return parts
        }
    }
    @JvmStatic
    fun compareNatural(left: String, right: String, _reverse: Boolean): Int {
        var l = left.trim()
        var r = right.trim()
        // With _reverse set the operands are swapped, which reverses the ordering without touching
        // the comparison logic.
        if (_reverse) {
            l = right.trim()
            r = left.trim()
        }
        val leftParts = splitDigits(l)
        val rightParts = splitDigits(r)
        val l0 = Math.min(leftParts.size, rightParts.size)
        if (l0 == 0) {
            return l.compareTo(r)
        } else {
            for (idx in 0 until l0) {
                val leftPart = leftParts.getOrNull(idx)
                leftPart ?: return l.compareTo(r)
                val rightPart = rightParts.getOrNull(idx)
                rightPart ?: return l.compareTo(r)
                // Only the first differing pair decides. A digit run against a text run, or two
                // text runs, is ordered by the case-sensitive String.compareTo.
                val partComparison = leftPart.compareTo(rightPart)
                if (partComparison != 0) {
                    if (leftPart.isNotEmpty() && NUMBER_PATTERN.matcher(leftPart)
                            .matches() && rightPart.isNotEmpty() && NUMBER_PATTERN.matcher(
                            rightPart
                        ).matches()
                    ) {
                        // toBigInteger handles digit runs of any length, including those beyond Int
                        // range.
                        val leftInt = leftPart.toBigInteger()
                        val rightInt = rightPart.toBigInteger()
                        // Equal values with different text mean leading zeros: "007" and "7" both
                        // give 7, so the raw strings decide and "007" sorts first because '0'
                        // precedes '7'.
                        return if (leftInt == rightInt) {
                            if (leftPart.length == rightPart.length) continue
                            leftPart.compareTo(rightPart)
                        } else leftInt.compareTo(rightInt)
                    } else return partComparison
                }
            }
            // Every shared pair matched, so the whole trimmed strings decide; "a1" sorts before
            // "a1b" as its prefix.
            return l.compareTo(r)
        }
    }

}
