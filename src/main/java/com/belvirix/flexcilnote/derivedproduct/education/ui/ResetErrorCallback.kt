/*
 * Takes the error message from confirming the new password and runs
 * ResetPasswordClearInputCoroutine on Main with the adapter and that message.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResetErrorCallback(
    private val adapter: BelvirixEduResetPasswordAdapter
) : (String) -> Unit {

    override fun invoke(errorMsg: String) {
        // CoroutineScope 실행
        CoroutineScope(Dispatchers.Main)
            .launch(block = ResetPasswordClearInputCoroutine(adapter, errorMsg))
    }
}
