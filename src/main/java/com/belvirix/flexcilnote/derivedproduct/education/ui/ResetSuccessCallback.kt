/*
 * Runs ResetPasswordNextStepCoroutine on Main after confirmation reports back; the Boolean result
 * is not read, so either value leads there.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetSuccessCallback(
    private val adapter: BelvirixEduResetPasswordAdapter
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = ResetPasswordNextStepCoroutine(adapter))
    }
}
