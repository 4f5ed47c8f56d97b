/*
 * Reacts to sync UI completion by notifying MainActivity and clearing FeatureFlags.isSyncPending.
 */
package com.belvirix.flexcilnote

import app.cloudsync.FeatureFlags
import sync.SyncCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SyncUIDelegate(private val activity: MainActivity) : SyncCallback {
    override fun onSyncUICompleted(success: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            // The nested launch is queued behind the outer coroutine, so the flag below is cleared
            // before onAutoSyncCompleted runs.
            CoroutineScope(Dispatchers.Main).launch {
                activity.onAutoSyncCompleted(false)
            }
            if (FeatureFlags.isSyncPending) {
                FeatureFlags.isSyncPending = false
            }
        }
    }
}
