package app.popup

import android.view.View

import app.drawing.model.AnnotationType

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupObjectMenuLayout

/**
 * Click listener for the style-section buttons in the object popup menu.
 *
 * The [action] index selects which callback of the layout's actionListener is invoked.
 */
class PopupObjectStyleClickListener(
    private val layout: PopupObjectMenuLayout,
    private val action: Int
) : View.OnClickListener {

    /**
     * Index 0 inserts a masking object and index 1 runs the style action. Every other index, not
     * only 2, selects the default style.
     */
    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onInsertObject(masking)
                menu.actionListener?.onInsertObject(AnnotationType.masking)
            }
            1 -> {
                // 1 = onStyleAction
                menu.actionListener?.onStyleAction()
            }
            else -> {
                // 2 = onStyleDefault
                menu.actionListener?.onStyleDefault()
            }
        }
    }
}
