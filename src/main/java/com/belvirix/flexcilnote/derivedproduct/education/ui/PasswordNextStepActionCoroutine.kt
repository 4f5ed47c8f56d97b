/*
 * Tells the password page's listener that verification is required; with no listener attached,
 * nothing happens.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class PasswordNextStepActionCoroutine(
    val layout: BelvirixEduPasswordInputPageLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.layout.actionListener?.onVerificationRequired()
    }
}
