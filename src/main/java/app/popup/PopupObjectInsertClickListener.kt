package app.popup

import android.view.View

import app.drawing.model.AnnotationType

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout

/**
 * Click listener for the insert-section buttons in the object popup menu.
 *
 * The [action] index selects which callback of the layout's actionListener is invoked.
 */
class PopupObjectInsertClickListener(
    private val layout: PopupObjectMenuLayout,
    private val action: Int
) : View.OnClickListener {

    /**
     * Indices 0 and 1 insert a ball pen drawing or a textbox. Index 2 inserts from file, and every
     * other index inserts from the clipboard.
     */
    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onInsertObject(drawingBallPen)
                menu.actionListener?.onInsertObject(AnnotationType.drawingBallPen)
            }
            1 -> {
                // 1 = onInsertObject(textbox)
                menu.actionListener?.onInsertObject(AnnotationType.textbox)
            }
            2 -> {
                // 2 = onInsertFromFile
                menu.actionListener?.onInsertFromFile()
            }
            else -> {
                // 3 = onInsertFromClipboard
                menu.actionListener?.onInsertFromClipboard()
            }
        }
    }
}
