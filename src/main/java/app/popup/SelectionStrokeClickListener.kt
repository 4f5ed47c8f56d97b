/*
 * Click handler for the selection menu's stroke buttons. actionType 0 reports the clicked preview
 * as an underline; any other value asks for the stroke options.
 */
package app.popup

import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextSelectionMenuLayout

class SelectionStrokeClickListener(private val layout: PopupTextSelectionMenuLayout, private val actionType: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                val previewView = v as? PenToolPreviewView ?: return
                // The width passed on is the preview's pixel width, already multiplied by density.
                layout.actionListener?.onUnderlineSelected(previewView.penStrokeWidth, previewView.penStrokeColor, previewView.dashType)
            }
            else -> {
                layout.actionListener?.onStrokeOptionsClick()
            }
        }
    }
}
