package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body for a resend failure with no server code; the layout gets the message with the
 * fixed code -1.
 */
class EmailVerifyGenericErrorNotifier(
    val layout: BelvirixEduEmailVerifyLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The busy state ends on this failure path too, the same as on the other resend
        // outcomes.
        this.layout.actionListener?.onDismissProgress()
        // -1 marks a message with no specific code, while EmailVerifyResendErrorNotifier passes
        // the caller's code through.
        this.layout.handleSendResult(-1, this.message)
    }
}
