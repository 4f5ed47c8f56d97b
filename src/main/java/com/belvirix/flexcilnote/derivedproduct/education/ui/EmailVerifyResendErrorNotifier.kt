package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body for a resend that failed with a server code; both the code and the message go to
 * the layout.
 */
class EmailVerifyResendErrorNotifier(
    val code: Int,
    val layout: BelvirixEduEmailVerifyLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The busy state ends even on failure, so the listener hears of every
        // resend outcome.
        this.layout.actionListener?.onDismissProgress()
        // The code comes from the caller, unlike the generic notifier, which always sends -1.
        this.layout.handleSendResult(this.code, this.message)
    }
}
