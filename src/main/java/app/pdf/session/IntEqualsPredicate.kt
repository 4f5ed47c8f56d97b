/*
 * A function object that tests whether an Int equals the value fixed at construction.
 */
package app.pdf.session

class IntEqualsPredicate(val targetValue: Int) : (Int) -> Boolean {
    override fun invoke(typeValue: Int): Boolean {
        return typeValue == targetValue
    }
}
