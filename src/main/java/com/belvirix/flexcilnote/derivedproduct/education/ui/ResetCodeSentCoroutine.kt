/*
 * Dismisses the reset adapter callback's progress and nothing more; with no callback set it does
 * nothing.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class ResetCodeSentCoroutine(
    val adapter: BelvirixEduResetPasswordAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.callback?.dismissProgress()
    }
}
