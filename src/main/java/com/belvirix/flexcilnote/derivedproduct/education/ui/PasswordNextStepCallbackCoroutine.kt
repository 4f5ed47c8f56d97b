package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Passes an error message to the password page action listener.
 */
class PasswordNextStepCallbackCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no listener attached, the message is dropped without notice.
        this.layout.postErrorMessage(this.message)
    }
}
