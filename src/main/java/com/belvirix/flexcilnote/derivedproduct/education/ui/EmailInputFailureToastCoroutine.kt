package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a short toast with a failure message on the email input layout.
 */
class EmailInputFailureToastCoroutine(
    val layout: BelvirixEduEmailInputLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A short toast, unlike the long toasts on the password page.
        Toast.makeText(this.layout.context, this.message, Toast.LENGTH_SHORT).show()
    }
}
