/*
 * Shows the given message as a long toast over the password page, using the layout's context;
 * nothing else changes.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class PasswordFindSecondToastCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(this.layout.context, this.message, Toast.LENGTH_LONG).show()
    }
}
