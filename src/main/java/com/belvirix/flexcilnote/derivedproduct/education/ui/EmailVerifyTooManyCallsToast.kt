package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.click.ViewActionRunnable
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body for a resend refused for too many calls; it posts the refusal notice to the
 * layout.
 */
class EmailVerifyTooManyCallsToast(
    val layout: BelvirixEduEmailVerifyLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The busy state ends on this branch too, the same as on the other resend
        // outcomes.
        this.layout.actionListener?.onDismissProgress()
        // The notice is posted to the view's queue, so it runs after this body returns.
        this.layout.post(ViewActionRunnable(R.string.sconnwizard_toomany_call_verifycode_send, 1, this.layout))
    }
}
