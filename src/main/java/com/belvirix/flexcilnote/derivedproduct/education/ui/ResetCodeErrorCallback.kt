/*
 * Takes the failure message from sending the reset code and runs ResetPasswordSendNotifier on Main
 * with the adapter and that message.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetCodeErrorCallback(
    private val adapter: BelvirixEduResetPasswordAdapter
) : (String) -> Unit {

    override fun invoke(errorMsg: String) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = ResetPasswordSendNotifier(adapter, errorMsg))
    }
}
