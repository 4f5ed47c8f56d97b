/*
 * Coroutine block that ends the email input step: a long toast for an unsupported domain, or
 * otherwise the email handed to the layout's listener.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

class EmailInputNextStepCoroutine(
    val unsupportedDomain: Boolean,
    val layout: BelvirixEduEmailInputLayout,
    val email: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (this.unsupportedDomain) {
            Toast.makeText(this.layout.context, R.string.edu_err_unsupported_email_domain, Toast.LENGTH_LONG).show()
        } else {
            // Nothing happens when no listener is set.
            this.layout.actionListener?.onEmailSubmitted(this.email)
        }
    }
}
