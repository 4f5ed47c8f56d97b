package com.belvirix.flexcilnote.derivedproduct.education.ui

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Shows a long toast with a message from the find-password flow on the password input page.
 */
class PasswordFindFirstToastCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The layout must still have a usable context when
        // this runs.
        Toast.makeText(this.layout.context, this.message, Toast.LENGTH_LONG).show()
    }
}
