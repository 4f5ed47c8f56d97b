/*
 * Runs ResetCodeSentCoroutine on Main once sending the code reports back; the Boolean result is
 * not read, so true and false lead to the same step.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetCodeSentCallback(
    private val adapter: BelvirixEduResetPasswordAdapter
) : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = ResetCodeSentCoroutine(adapter))
    }
}
