package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a long toast with a second find-password message on the password input page.
 */
class PasswordFindSecondToastCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.layout.context, this.message, 1).show()
    }
}
