/*
 * Relays the outcome of the sync overwrite-confirm popup to the decision callback. onStart reopens
 * the first sync decision popup with the same conflict info and autoSync flag, onComplete passes
 * the stored choice, and onDismiss passes CANCEL.
 */
package app.mainui

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.MainActivity
import syncconflict.ConflictChoice
import syncconflict.ConflictInfo

class ConflictDialogListener(
    private val activity: MainActivity,
    private val decision: ConflictChoice,
    private val conflictInfo: ConflictInfo?,
    private val onDecision: (ConflictChoice) -> Unit,
    private val autoSync: Boolean
) : ProcessingResultListener {
    override fun onStart() {
        MainActivity.showSyncFirstSyncDecisionLayout(activity, conflictInfo, autoSync, onDecision)
    }

    override fun onComplete() {
        onDecision(decision)
    }

    override fun onDismiss() {
        onDecision(ConflictChoice.CANCEL)
    }
}
