/*
 * Handles a sync processing type reported to WritingViewActivity and updates that activity's
 * syncStatusHelper. When holdUi is set, it clears the activity's sync holding and treats the call
 * as SYNC_UIHOLDING. The conflict, background and UI-holding types mark sync as running, refresh
 * the state, signal onEnd and stop. Other types launch AutoSyncStatusTask on the main dispatcher
 * and start the doc tab update timer.
 */
package com.belvirix.flexcilnote.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.share.AutoSyncStatusTask
import app.cloudsync.CloudSyncObserver
import sync.SyncProcessingType

class SyncProcessingHandler(
    private val holdUi: Boolean,
    private val owner: WritingViewActivity,
    private val callback: CloudSyncObserver?,
    private val source: String
) : Function1<SyncProcessingType, Unit> {
    private val forceRun = false

    override fun invoke(processingType: SyncProcessingType) {
        // This shadows the parameter, so holdUi overrides whatever type was passed in.
        val processingType = if (holdUi) {
            owner.setSyncHolding(false)
            SyncProcessingType.SYNC_UIHOLDING
        } else {
            processingType
        }

        // Only SYNC_NEED_RESOLVE_NOWSTATUS yields true, and only that case triggers onBegin below.
        val needResolve = when (processingType) {
            SyncProcessingType.SYNC_NEED_RESOLVE_NOWSTATUS -> true

            SyncProcessingType.SYNC_NEED_RESOLVE_CONFLICT_REDISVER,
            SyncProcessingType.SYNC_INBACKGROUNDJOB,
            SyncProcessingType.SYNC_UIHOLDING -> {
                val syncStatusHelper = owner.syncStatusHelper
                syncStatusHelper.isSyncRunning = true
                syncStatusHelper.updateSyncState(false)
                callback?.onEnd()
                return
            }

            else -> false
        }

        if (!forceRun || needResolve) {
            if (needResolve) {
                callback?.onBegin()
            }

            val syncStatusHelper = owner.syncStatusHelper
            try {
                // launch returns at once and the task runs later on the main thread, so the two
                // status updates below are applied before it runs.
                CoroutineScope(Dispatchers.Main).launch(block = AutoSyncStatusTask(owner))
                // Any type that reaches here other than the resolve case clears the running flag.
                syncStatusHelper.isSyncRunning = needResolve
                syncStatusHelper.startDocTabUpdateTimerIfNeeded(owner, "inWriting Holding - $source", callback)
            } catch (e: Exception) {
            }
        } else {
            val syncStatusHelper = owner.syncStatusHelper
            syncStatusHelper.isSyncRunning = true
            syncStatusHelper.updateSyncState(false)
            callback?.onEnd()
        }
    }
}
