/*
 * A Runnable that performs one of several small UI steps on the writing activity, chosen by the
 * integer mode given at construction. Mode 0 asks the writing fragment to set up its view. Mode 1
 * recomputes the top inset kept in the shared ViewMetrics, pads the root container with it and
 * posts a layout step to the PDF view. Mode 3 makes the default progress view opaque, modes 5 to 9
 * remove the dim scrim, and any other value starts the launch task. In this package it serves as
 * the end action of the scrim fade-out, with mode 9.
 */
package app.share

import android.view.View
import android.view.ViewGroup
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.control.DexMode
import app.control.ViewMetrics
import app.settings.ConfigManager
import app.writing.listeners.WritingLayoutRunnable

/**
 * Values 2 and 4, negatives and anything above 9 are not matched by a branch in run, so they all
 * reach the launch-task branch.
 */
class ActivityRunnable(
    private val activity: WritingViewActivity,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val fragment = this.activity.getWritingFragment()
                if (fragment != null) {
                    fragment.setupWritingView()
                }
            }
            1 -> {
                if (ConfigManager.getViewerSettings().dexModeEnabled) {
                    // The dex branch requires the root container to exist, because the !! below
                    // throws when it is null.
                    val container = this.activity.getRootContainer()
                    var totalOffset = 0
                    // Sum the top offsets of every ancestor of the root container
                    var parent = container!!.getParent() as? ViewGroup
                    while (parent != null) {
                        totalOffset += parent.getTop()
                        parent = parent.getParent() as? ViewGroup
                    }
                    // If the ancestors already push the container down by more than the stored
                    // height, the height becomes 0; otherwise it becomes fabSize in NEW_DEX_MODE
                    // and smallFabSize in any other mode. For example, ancestor tops of 24 and 48
                    // give 72, and a stored height of 60 is reset to 0. This overwrites shared
                    // ViewMetrics state that the padding step below reads.
                    if (totalOffset > ViewMetrics.statusBarHeight) {
                        ViewMetrics.statusBarHeight = 0
                    } else {
                        ViewMetrics.statusBarHeight =
                            if (ConfigManager.getViewerSettings().dexMode == DexMode.NEW_DEX_MODE) {
                                ViewMetrics.fabSize
                            } else {
                                ViewMetrics.smallFabSize
                            }
                    }
                }
                // Padding uses the height only when useTopPadding is on and is 0 otherwise;
                // because setPadding replaces all four sides, this also clears any earlier top
                // padding.
                val padding = if (ConfigManager.getViewerSettings().useTopPadding()) ViewMetrics.statusBarHeight else 0
                val rootView = this.activity.getRootContainer()
                if (rootView != null) {
                    rootView.setPadding(0, padding, 0, 0)
                }
                val fragment = this.activity.getWritingFragment()
                if (fragment != null) {
                    val pdfView = fragment.pdfView
                    if (pdfView != null) {
                        // The step is posted to the PDF view's queue, so it runs after this method
                        // has returned and the padding has been set.
                        pdfView.post(WritingLayoutRunnable(fragment, 5))
                    }
                }
            }
            3 -> {
                val progressView = this.activity.getDefaultProgress()
                if (progressView != null) {
                    progressView.setAlpha(1.0f)
                }
            }
            5, 6, 7, 8, 9 -> {
                val scrim = this.activity.getDimmedBg()
                if (scrim != null) {
                    // GONE, so the scrim leaves the layout instead of only being
                    // transparent.
                    scrim.setVisibility(View.GONE)
                }
            }
            else -> {
                // Every unmatched mode restarts the launch task through the activity's static
                // helper.
                WritingViewActivity.startLaunchTask(this.activity)
            }
        }
    }
}
