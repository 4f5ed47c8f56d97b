/*
 * Adapts a ResetCodeErrorCallback into a String-taking function and forwards each error message
 * unchanged.
 */
package app.education2

import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetCodeErrorCallback

internal class ErrorMessageForwarder(private val onError: ResetCodeErrorCallback) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        onError(errorMsg)
    }
}
