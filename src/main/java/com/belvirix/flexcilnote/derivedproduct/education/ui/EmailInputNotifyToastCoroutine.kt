package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a short toast with a notice from the email next-step flow.
 */
class EmailInputNotifyToastCoroutine(
    val layout: BelvirixEduEmailInputLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.layout.context, this.message, 0).show()
    }
}
