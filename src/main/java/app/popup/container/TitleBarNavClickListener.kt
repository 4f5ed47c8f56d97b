/*
 * Forwards a popup note title-bar click to its button listener by action: 0 asks for fullscreen
 * and any other value asks for redo, with nothing done when there is no listener.
 */
package app.popup.container

import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar

class TitleBarNavClickListener(val titleBar: PopupNoteTitleBar, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (this.action) {
            0 -> {
                this.titleBar.buttonActionListener?.onFullscreenClicked()
            }
            else -> {
                this.titleBar.buttonActionListener?.onRedoClicked()
            }
        }
    }
}
