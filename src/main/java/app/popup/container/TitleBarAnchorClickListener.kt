/*
 * Forwards title-bar clicks to the bar's button listener, and does nothing when no listener is
 * set.
 */
package app.popup.container

import android.graphics.Rect
import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar

class TitleBarAnchorClickListener(val titleBar: PopupNoteTitleBar, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (this.action) {
            0 -> {
                this.titleBar.buttonActionListener?.onUndoClicked()
            }
            else -> {
                // Any action other than 0 reports the title's global visible bounds; a null title
                // view leaves the rect empty.
                val rect = Rect()
                this.titleBar.titleTextView?.getGlobalVisibleRect(rect)
                this.titleBar.buttonActionListener?.onBoundsChanged(rect)
            }
        }
    }
}
