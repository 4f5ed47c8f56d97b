/*
 * Moves the reset flow on: the adapter's callback first drops its progress, then is told to go to
 * the next step.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class ResetPasswordNextStepCoroutine(
    val adapter: BelvirixEduResetPasswordAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.callback?.dismissProgress()
        this.adapter.callback?.onNextStep()
    }
}
