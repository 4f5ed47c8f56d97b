/*
 * Coroutine block that dismisses the pager's progress, then reports the message to the verify
 * layout as a send error.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailLoginVerifyCodeNotifier(
    val adapter: BelvirixEduEmailLoginPagerAdapter,
    val layout: BelvirixEduEmailVerifyLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.navigationListener?.dismissProgress()
        // Only this code sets it apart from the -1001, -1002 and -1004 notifiers.
        this.layout.notifySendError(-1003, this.message)
    }
}
