/*
 * When sync finishes, updates the activity's sync UI on the main thread, then makes one retry
 * request if the pending flag was set.
 */
package com.belvirix.flexcilnote.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.cloudsync.FeatureFlags
import sync.SyncCallback

class SyncUIDelegate(private val activity: WritingViewActivity) : SyncCallback {
    override fun onSyncUICompleted(retryCallback: Boolean) {
        // UI refresh and pending retry run on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            // Read inside the coroutine, so it reflects writes made before the coroutine runs.
            val pendingVal = pendingSync

            activity.updateSyncUI(pendingVal)

            if (FeatureFlags.isSyncPending) {
                // The flag is cleared before the request, so each pending mark gives only one
                // retry.
                FeatureFlags.isSyncPending = false
                activity.requestSync("retry in writing", false, null)
            }
        }
    }

    var pendingSync: Boolean = false
}
