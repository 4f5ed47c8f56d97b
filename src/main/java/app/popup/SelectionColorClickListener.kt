/*
 * Click handler for the selection menu's color buttons. actionType 0 reports the clicked preview's
 * color as a highlight color; any other value asks for the color options.
 */
package app.popup

import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextSelectionMenuLayout

class SelectionColorClickListener(private val layout: PopupTextSelectionMenuLayout, private val actionType: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                // Views that are not previews are ignored.
                val previewView = v as? PenToolPreviewView ?: return
                layout.actionListener?.onHighlightColorSelected(previewView.penStrokeColor)
            }
            else -> {
                layout.actionListener?.onColorOptionsClick()
            }
        }
    }
}
