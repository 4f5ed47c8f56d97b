package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class ResetPasswordClearInputCoroutine(
    val adapter: BelvirixEduResetPasswordAdapter,
    val errorMessage: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.callback?.dismissProgress()
        // This callback is captured once and reused for onInputCleared() below.
        val currentCallback = this.adapter.callback
        currentCallback?.onErrorMessage(this.errorMessage)
        // The verify layout is held through a Reference. If it has been cleared, the field is left
        // alone but onInputCleared() still fires; every link to the text is null-checked, so a
        // missing view skips only the clearing.
        this.adapter.verifyLayoutRef?.get()?.codeInput?.text?.clear()
        // This uses the callback read earlier, not a fresh read of adapter.callback.
        currentCallback?.onInputCleared()
    }
}
