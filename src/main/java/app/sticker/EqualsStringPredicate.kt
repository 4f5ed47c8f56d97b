/*
 * Function object testing a string for exact, case-sensitive equality with a fixed value.
 */
package app.sticker

class EqualsStringPredicate(private val expected: String) : (String) -> Boolean {
    override fun invoke(text: String): Boolean = text == expected
}
