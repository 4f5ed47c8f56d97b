package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Shows the popup note; infoType chooses between divider and overlay layout and is saved as the
 * tool mode index.
 */
class WritingVisibilityRunnable(
    private val fragment: WritingFragment,
    private val infoType: Int,
    private val withAnimation: Boolean
) : Runnable {
    override fun run() {
        val fragment = this.fragment
        val popup = fragment.popupNoteContainer
        popup?.setVisibility(View.VISIBLE)

        if (this.infoType == 1) {
            // In mode 1 the divider is shown and the overlay hidden; every other value does the
            // reverse. Both views must be non-null.
            val keyboardDivider = fragment.dividerView!!
            keyboardDivider.visibility = View.VISIBLE
            val overlayView = fragment.overlayView!!
            overlayView.visibility = View.GONE
            val gripperHandle = fragment.gripperHandle
            gripperHandle?.visibility = View.VISIBLE
        } else {
            val overlayView2 = fragment.overlayView!!
            overlayView2.visibility = View.VISIBLE
            val keyboardDivider2 = fragment.dividerView!!
            keyboardDivider2.visibility = View.GONE
            val gripperHandle2 = fragment.gripperHandle
            gripperHandle2?.visibility = View.VISIBLE
        }

        fragment.updateAnnotationView(null)
        fragment.layoutSplitPopupNote(false)
        app.settings.ConfigManager.setToolModeIndex(this.infoType)

        // The animated reveal runs only when withAnimation is false, so the flag reads inverted.
        if (!this.withAnimation) {
            val popup2 = fragment.popupNoteContainer
            popup2?.setVisibleWithAnimation(true)
        }
    }
}
