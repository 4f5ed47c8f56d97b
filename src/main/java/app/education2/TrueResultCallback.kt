/*
 * No-argument callback that reports true to the wrapped ResetCodeSentCallback on every call.
 */
package app.education2

import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetCodeSentCallback

internal class TrueResultCallback(private val onResult: ResetCodeSentCallback) : () -> Unit {
    override fun invoke() {
        onResult(true)
    }
}
