/*
 * Wraps a ResetErrorCallback so it can be passed wherever a (String) -> Unit handler is expected.
 */
package app.education2

import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetErrorCallback

class ErrorMessageCallback(private val onErrorMessage: ResetErrorCallback) : (String) -> Unit {
    override fun invoke(errorMsg: String) = onErrorMessage(errorMsg)
}
