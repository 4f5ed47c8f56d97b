package app.popup

import android.view.View
import android.view.ViewGroup

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupShapeColorEditMenuLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteTitleBar

/**
 * Click listener shared by the shape color edit menu and the popup note title bar.
 *
 * - 0 = [parentGroup] is a PopupShapeColorEditMenuLayout:
 *   onColorSelected(preset[1].stroke, preset[1].fill)
 * - any other value = [parentGroup] is a PopupNoteTitleBar: onSplitClicked
 */
class PopupShapeColorTitleClickListener(
    private val parentGroup: ViewGroup,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // 0 = onColorSelected(preset[1].stroke, preset[1].fill)
                val menu = parentGroup as PopupShapeColorEditMenuLayout
                // The size check of at least two guards the read of preset 1.
                if (menu.presetColors.size >= 2) {
                    val strokeColor = menu.presetColors[1].strokeColor
                    val fillColor = menu.presetColors[1].fillColor
                    menu.actionListener?.onColorSelected(strokeColor, fillColor)
                }
            }
            else -> {
                // otherwise the note title bar's onSplitClicked
                val group = parentGroup as PopupNoteTitleBar
                group.buttonActionListener?.onSplitClicked()
            }
        }
    }
}
