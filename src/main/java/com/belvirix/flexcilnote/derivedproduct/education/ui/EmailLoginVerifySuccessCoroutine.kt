/*
 * Coroutine block that closes the pager's progress, tells StudyMonitoringManager the account
 * changed, then exits the flow with true.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui

import brivotec.StudyMonitoringManager
import kotlinx.coroutines.CoroutineScope

class EmailLoginVerifySuccessCoroutine(
    val adapter: BelvirixEduEmailLoginPagerAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.adapter.navigationListener?.dismissProgress()
        // This still runs when no navigation listener is set.
        StudyMonitoringManager.onAccountChanged(this.adapter.context)
        this.adapter.navigationListener?.exitFlow(true)
    }
}
