/*
 * Coroutine block that closes the pager's progress first, then passes the message to the verify
 * layout as a send error.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import kotlinx.coroutines.CoroutineScope

class EmailLoginVerifyFailureNotifier(
    val adapter: BelvirixEduEmailLoginPagerAdapter,
    val layout: BelvirixEduEmailVerifyLayout,
    val message: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.navigationListener?.dismissProgress()
        // This code is all that differs from the -1001, -1002 and -1003 notifiers.
        this.layout.notifySendError(-1004, this.message)
    }
}
