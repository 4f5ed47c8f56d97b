/*
 * Shows the given message as a short toast over the reset-password activity, which itself serves
 * as the toast's context.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.activities

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class ShowCauseErrorToast(
    val activity: BelvirixEduResetPasswordActivity,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show()
    }
}
