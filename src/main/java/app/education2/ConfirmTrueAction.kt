/*
 * Wraps a reset callback as a no-argument action that passes true.
 */
package app.education2

import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetSuccessCallback

class ConfirmTrueAction(private val onConfirm: ResetSuccessCallback) : () -> Unit {
    override fun invoke() = onConfirm(true)
}
