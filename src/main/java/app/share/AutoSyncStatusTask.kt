/*
 * Puts the writing screen's sync indicator into its waiting animation and makes sure it plays; it
 * runs as a suspend task and ignores the scope it is given.
 */
package app.share

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.sync.SyncAnimatingView
import kotlinx.coroutines.CoroutineScope

class AutoSyncStatusTask(
    val activity: WritingViewActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing while the screen has no writing fragment or sync view.
        val syncView = this.activity.writingFragment?.syncAnimatingView ?: return
        val waitState = SyncAnimatingView.AnimationState.WAIT
        if (syncView.state != waitState) {
            syncView.setAnimation(R.raw.sync_status_wait)
            syncView.state = waitState
        }
        // Starts playback only when the animation is not already running.
        if (!syncView.isAnimating) {
            syncView.playAnimation()
        }
    }
}
