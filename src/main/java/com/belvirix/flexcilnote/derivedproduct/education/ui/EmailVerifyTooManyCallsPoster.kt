/*
 * Ends the verify layout's progress and queues a too-many-resends notice on the layout when a code
 * resend is refused.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import app.click.ViewActionRunnable
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope

class EmailVerifyTooManyCallsPoster(
    val layout: BelvirixEduEmailVerifyLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The busy state ends before the notice is queued.
        this.layout.actionListener?.onDismissProgress()
        // post() runs the notice later, on the view's own thread.
        this.layout.post(ViewActionRunnable(R.string.sconnwizard_toomany_call_verifycode_send, 1, this.layout))
    }
}
