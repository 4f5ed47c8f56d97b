package app.popup

import android.view.View

import app.drawing.model.AnnotationType

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout

/**
 * Click listener for the tool/action buttons in the object popup menu.
 *
 * The [action] index selects which callback of the layout's actionListener is invoked.
 */
class PopupObjectToolClickListener(
    private val layout: PopupObjectMenuLayout,
    private val action: Int
) : View.OnClickListener {

    /**
     * Indices 0 and 1 insert a highlighter drawing or a sticky note. Index 2 is the toolbar
     * action, and every other index dismisses.
     */
    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onInsertObject(drawingHighlighter)
                menu.actionListener?.onInsertObject(AnnotationType.drawingHighlighter)
            }
            1 -> {
                // 1 = onInsertObject(stickyNote)
                menu.actionListener?.onInsertObject(AnnotationType.stickyNote)
            }
            2 -> {
                // 2 = onToolbarAction
                menu.actionListener?.onToolbarAction()
            }
            else -> {
                // 3 = onDismiss
                menu.actionListener?.onDismiss()
            }
        }
    }
}
