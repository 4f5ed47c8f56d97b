/*
 * Coroutine block that shows the message as a short toast in the email input layout's context, the
 * same steps as EmailInputFailureToastCoroutine.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class EmailInputNotifyToastCoroutine(
    val layout: BelvirixEduEmailInputLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(this.layout.context, this.message, Toast.LENGTH_SHORT).show()
    }
}
