/*
 * Undo/redo buttons of the selection menu: actionType 0 triggers undo, any other value redo, and
 * nothing happens while the layout has no listener.
 */
package app.popup

import android.view.View
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupTextSelectionMenuLayout

class SelectionUndoRedoClickListener(private val layout: PopupTextSelectionMenuLayout, private val actionType: Int) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (actionType) {
            0 -> {
                layout.actionListener?.onUndo()
            }
            else -> {
                layout.actionListener?.onRedo()
            }
        }
    }
}
