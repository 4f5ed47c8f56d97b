/*
 * Coroutine block that ends the pager's progress, then hands the error message to the verify
 * layout as a send error.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailLoginVerifyFirstErrorCoroutine(
    val adapter: BelvirixEduEmailLoginPagerAdapter,
    val verifyLayout: BelvirixEduEmailVerifyLayout,
    val errorMessage: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.navigationListener?.dismissProgress()
        // Apart from this code, it matches the -1002, -1003 and -1004 notifiers step for step.
        this.verifyLayout.notifySendError(-1001, this.errorMessage)
    }
}
