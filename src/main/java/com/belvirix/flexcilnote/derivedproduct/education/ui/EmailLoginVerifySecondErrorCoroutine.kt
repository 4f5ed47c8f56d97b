/*
 * Coroutine block that dismisses the pager's progress, then gives the error message to the verify
 * layout as a send error.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailLoginVerifySecondErrorCoroutine(
    val adapter: BelvirixEduEmailLoginPagerAdapter,
    val verifyLayout: BelvirixEduEmailVerifyLayout,
    val errorMessage: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.navigationListener?.dismissProgress()
        // Only this code differs from the -1001, -1003 and -1004 notifiers, which take the same
        // steps.
        this.verifyLayout.notifySendError(-1002, this.errorMessage)
    }
}
