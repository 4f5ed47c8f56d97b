/*
 * Coroutine block that ends the progress, then focuses the code input and selects all of its text.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailVerifyFocusAndSelect(
    val layout: BelvirixEduEmailVerifyLayout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.layout.actionListener?.onDismissProgress()
        this.layout.codeInput?.requestFocus()
        this.layout.codeInput?.selectAll()
    }
}
