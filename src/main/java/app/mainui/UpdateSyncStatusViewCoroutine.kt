/*
 * Shows the sync indicator only when cloud sync is on, the documents screen is current and the
 * status is not hidden, and wires its tap to ToolsetClickListener; otherwise it hides the view and
 * swaps the listener.
 */
package app.mainui

import android.view.View
import app.cloudsync.FeatureFlags
import app.documents.DocumentsFragment
import com.belvirix.flexcilnote.MainActivity
import kotlinx.coroutines.CoroutineScope

class UpdateSyncStatusViewCoroutine(
    val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val initialized = FeatureFlags.isSyncPending
        // All three conditions must hold; for example, on the trash screen the view goes GONE even
        // with cloud sync on.
        if (FeatureFlags.isCloudEnabled() && this.activity.currentFragment is DocumentsFragment && !this.activity.isSyncStatusHidden()) {
            this.activity.syncAnimatingView?.visibility = View.VISIBLE
            // Action code 5 selects the handler behaviour inside ToolsetClickListener.
            this.activity.syncAnimatingView?.setOnClickListener(ToolsetClickListener(this.activity, 5))
        } else {
            this.activity.syncAnimatingView?.visibility = View.GONE
            // Replacing the listener keeps the hidden view from holding a ToolsetClickListener
            // that would start the sync path.
            this.activity.syncAnimatingView?.setOnClickListener(com.amplifyframework.devmenu.ConsumingClickListener(1))
        }
    }
}
