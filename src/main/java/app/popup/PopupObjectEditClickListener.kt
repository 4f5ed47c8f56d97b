package app.popup

import android.view.View

import app.drawing.model.AnnotationType

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout

/**
 * Click listener for the edit-section buttons in the object popup menu.
 *
 * The [action] index selects which callback of the layout's actionListener is invoked.
 */
class PopupObjectEditClickListener(
    private val layout: PopupObjectMenuLayout,
    private val action: Int
) : View.OnClickListener {

    /**
     * Indices 0 to 2 map to their own callbacks. Every other index, not only 3, falls through to
     * onOrderClicked, which receives the clicked view.
     */
    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onCopyClicked
                menu.actionListener?.onCopyClicked()
            }
            1 -> {
                // 1 = onInsertObject(AnnotationType.imageFile)
                menu.actionListener?.onInsertObject(AnnotationType.imageFile)
            }
            2 -> {
                // 2 = onCutClicked
                menu.actionListener?.onCutClicked()
            }
            else -> {
                // 3 = onOrderClicked(v)
                menu.actionListener?.onOrderClicked(view)
            }
        }
    }
}
