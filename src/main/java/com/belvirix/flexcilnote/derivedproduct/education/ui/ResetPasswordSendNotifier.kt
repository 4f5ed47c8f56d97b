/*
 * Shows the message through the adapter callback's showError, then dismisses its progress, so the
 * error appears before the progress ends.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class ResetPasswordSendNotifier(
    val adapter: BelvirixEduResetPasswordAdapter,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.callback?.showError(this.message)
        this.adapter.callback?.dismissProgress()
    }
}
