/*
 * Handles the choice made in the first sync decision popup. On the main thread, CANCEL clears the
 * sync state and the cloud account and runs the disconnect hook with no-op callbacks. It then
 * passes CANCEL to the callback and shows a toast. Other choices go straight to the callback. With
 * autoSync, they instead go to a DocumentSyncRunnable posted 400 ms later, which shows the
 * confirmation popup first.
 */
package app.mainui

import android.widget.Toast
import app.cloudsync.FeatureFlags
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import syncconflict.ConflictChoice
import syncconflict.ConflictInfo

class FirstSyncDecisionListener(
    private val autoSync: Boolean,
    private val layout: FirstSyncDecisionLayout,
    private val onDecision: (ConflictChoice) -> Unit,
    private val activity: MainActivity,
    conflictInfo: ConflictInfo?
) : FirstSyncDecisionLayout.FirstSyncDecisionListener {
    override fun onDecision(choice: ConflictChoice) {
        if (choice == ConflictChoice.CANCEL) {
            CoroutineScope(Dispatchers.Main).launch {
                FeatureFlags.syncState.clear()
                FeatureFlags.cloudProvider.clearAccount(activity)
                FeatureFlags.onCloudDisconnected(activity, {}, { _: Int, _: String? -> })
                onDecision.invoke(choice)
                Toast.makeText(activity, R.string.cloud_sync_connection_canceled, Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (autoSync) {
            // Conflict info is passed as null, so if the confirm popup reopens this decision
            // popup, the popup has no conflict info.
            layout.postDelayed(DocumentSyncRunnable(activity, choice, null, onDecision, autoSync), 400L)
        } else {
            onDecision.invoke(choice)
        }
    }
}
