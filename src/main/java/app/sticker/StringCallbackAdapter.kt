/*
 * Wraps a string callback as a function object that passes each call through unchanged.
 */
package app.sticker

class StringCallbackAdapter(private val callback: (String) -> Unit) : (String) -> Unit {
    override fun invoke(text: String) {
        callback(text)
    }
}
