/*
 * Coroutine block with the same steps as EmailVerifyFocusAndSelect; each step is skipped when its
 * listener or input is null.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailVerifyFocusResetter(
    val layout: BelvirixEduEmailVerifyLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.layout.actionListener?.onDismissProgress()
        this.layout.codeInput?.requestFocus()
        this.layout.codeInput?.selectAll()
    }
}
