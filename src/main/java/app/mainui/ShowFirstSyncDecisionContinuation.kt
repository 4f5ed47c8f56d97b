/*
 * Shows the first sync decision modal popup and routes its choices to a FirstSyncDecisionListener.
 * If the inflated view is not a FirstSyncDecisionLayout, the callback gets CANCEL at once and no
 * popup appears.
 */
package app.mainui

import app.control.DrawingResources
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import syncconflict.ConflictChoice

internal fun MainActivity.showFirstSyncDecision(
    onDecision: (ConflictChoice) -> Unit,
    autoSync: Boolean,
    conflictInfo: syncconflict.ConflictInfo? = null
) {
    val inflated = getModalPopupView(
        R.layout.modal_popup_sync_firstsync_decision
    )
    val dialog = inflated as? FirstSyncDecisionLayout
    if (dialog == null) {
        onDecision(ConflictChoice.CANCEL)
        return
    }

    dialog.setConflictInfo(conflictInfo)
    // The listener gets null conflict info, while the popup itself receives the real info through
    // setConflictInfo.
    dialog.actionListener = FirstSyncDecisionListener(autoSync, dialog, onDecision, this, null)

    showModalPopup(dialog, DrawingResources.firstSyncDecisionPopupSize)
}

/** Reopens the first sync decision popup (going back from its confirm popup). */
fun MainActivity.Companion.showSyncFirstSyncDecisionLayout(
    activity: MainActivity,
    conflictInfo: syncconflict.ConflictInfo?,
    autoSync: Boolean,
    onDecision: (ConflictChoice) -> Unit
) = activity.showFirstSyncDecision(onDecision, autoSync, conflictInfo)
