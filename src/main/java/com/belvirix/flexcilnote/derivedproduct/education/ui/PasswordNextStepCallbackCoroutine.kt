package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Tells the password page listener that the new account needs its emailed code, handing on the
 * typed password for the sign-in after confirmation.
 */
class PasswordNextStepCallbackCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no listener attached, the step is dropped without notice.
        this.layout.actionListener?.onNeedVerifyStep(this.message)
    }
}
