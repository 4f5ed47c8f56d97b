/*
 * Returns the writing view's sync indicator to its idle wait state when a sync finishes, and
 * refreshes the activity afterward unless the sync ran automatically.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView

class AutoSyncCompletionTask(
    private val activity: WritingViewActivity,
    private val autoSyncing: Boolean
) {

    fun execute() {
        val syncAnimatingView = this.activity.writingFragment?.syncAnimatingView
        if (syncAnimatingView != null) {
            // The wait animation is loaded only when the state differs, so an indicator that is
            // already waiting is not reloaded.
            if (syncAnimatingView.state != SyncAnimatingView.AnimationState.WAIT) {
                syncAnimatingView.setAnimation(R.raw.sync_status_wait)
                syncAnimatingView.state = SyncAnimatingView.AnimationState.WAIT
            }

            syncAnimatingView.isSyncing = false
            syncAnimatingView.animationView.pauseAnimation()
        }

        if (!this.autoSyncing) {
            this.activity.refreshAfterSync()
        }
    }

}
