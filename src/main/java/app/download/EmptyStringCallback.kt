/*
 * A string callback that ignores its argument, for callers that need no reaction.
 */
package app.download

internal object EmptyStringCallback : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
