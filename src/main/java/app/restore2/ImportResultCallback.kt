/*
 * Adapts ImportCallback events to three lambdas: onMessage passes result.element to onError,
 * onError passes it to onSuccess, and onSuccess calls onCancelled; the message text itself is not
 * used.
 */
package app.restore2

import kotlin.jvm.internal.Ref

class ImportResultCallback internal constructor(
    private val onSuccess: (String) -> Unit,
    private val result: Ref.ObjectRef<String>,
    private val onCancelled: () -> Unit,
    private val onError: (String) -> Unit
) : PremiumFileImporter.ImportCallback {

    override fun onMessage(message: String) {
        onError.invoke(result.element)
    }

    override fun onSuccess() {
        onCancelled.invoke()
    }

    override fun onError() {
        onSuccess.invoke(result.element)
    }
}
