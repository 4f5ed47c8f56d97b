/*
 * Shows the popup note container, makes the divider or the overlay visible depending on infoType,
 * and stores infoType as the tool mode index. infoType 1 shows the divider and hides the overlay,
 * and any other value does the opposite. The gripper handle is shown in both cases. The animated
 * show is called only when withAnimation is false.
 */
package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

class WritingVisibilityRunnable(
    private val fragment: WritingFragment,
    private val infoType: Int,
    private val withAnimation: Boolean
) : Runnable {
    override fun run() {
        val fragment = this.fragment
        fragment.popupNoteContainer?.setVisibility(View.VISIBLE)

        if (this.infoType == 1) {
            // Both the divider and the overlay must exist, since !! throws on either.
            fragment.dividerView!!.visibility = View.VISIBLE
            fragment.overlayView!!.visibility = View.GONE
            fragment.gripperHandle?.visibility = View.VISIBLE
        } else {
            fragment.overlayView!!.visibility = View.VISIBLE
            fragment.dividerView!!.visibility = View.GONE
            fragment.gripperHandle?.visibility = View.VISIBLE
        }

        fragment.updateAnnotationView(null)
        fragment.layoutSplitPopupNote(false)
        app.settings.ConfigManager.setToolModeIndex(this.infoType)

        if (!this.withAnimation) {
            fragment.popupNoteContainer?.setVisibleWithAnimation(true)
        }
    }
}
