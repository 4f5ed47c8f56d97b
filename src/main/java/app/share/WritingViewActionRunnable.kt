/*
 * Performs one deferred action on WritingViewActivity, selected by mode, and is used in this
 * package as an animation end action. Mode 4 and every unlisted value set the popup note GONE.
 * Modes 0 to 3 run setup, do nothing, refresh the toolbar, or show an onboarding screen.
 */
package app.share

import android.view.View
import app.onboarding.FlagUtils
import app.onboarding.MaskingOptionCheck
import app.onboarding.StylusOptionMigration
import app.util.WritingViewUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity

class WritingViewActionRunnable(
    private val activity: WritingViewActivity,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (this.mode) {
            0 -> {
                WritingViewUtils.runDeferredSetup(this.activity)
                return
            }
            1 -> {
                // nothing to do in this mode
                return
            }
            2 -> {
                this.activity.writingFragment?.refreshToolbarLayout(true)
                return
            }
            3 -> {
                // At most one onboarding screen is shown per run. The stylus migration wins while
                // its flag is unset. The masking check is shown only once the stylus flag is set
                // and its own flag is unset. With both flags set, nothing happens.
                if (FlagUtils.isFlagUnset("useStyusOptionMoved")) {
                    // the flag is checked again before the landing UI is shown
                    if (FlagUtils.isFlagUnset("useStyusOptionMoved")) {
                        this.activity.showStylusOptionMigration(StylusOptionMigration(this.activity))
                    }
                    return
                } else if (FlagUtils.isFlagUnset("useMaskingOption")) {
                    if (FlagUtils.isFlagUnset("useMaskingOption")) {
                        this.activity.showMaskingOptionCheck(MaskingOptionCheck(this.activity))
                    }
                    return
                } else {
                    return
                }
            }
            4 -> {

                val popupView = this.activity.popupNoteView
                if (popupView != null) {
                    // If the activity has no popup view this does nothing.
                    popupView.setVisibility(View.GONE)
                    return
                }
                return
            }
            else -> {
                // Modes 8 and 9, passed by the fade-out callers, land here along with any other
                // unlisted value. The result matches mode 4.
                val popupView = this.activity.popupNoteView
                if (popupView != null) {
                    popupView.setVisibility(View.GONE)
                    return
                }
                return
            }
        }
    }
}
