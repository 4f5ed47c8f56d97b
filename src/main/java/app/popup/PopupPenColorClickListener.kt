package app.popup

import android.view.View

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPenColorEditMenuLayout

/**
 * Click listener for color preset buttons of the pen color edit menu.
 *
 * On click, the chosen entry of [colorList] is passed to onColorPreview and then
 * onColorSelected of the layout's actionListener.
 */
class PopupPenColorClickListener(
    private val layout: PopupPenColorEditMenuLayout,
    private val colorList: ArrayList<Int>,
    private val action: Int
) : View.OnClickListener {

    /**
     * Preview is sent before selection with the same color. A nonzero action needs colorList to
     * hold at least 5 entries, or the index throws.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // 0 = colorList[0] (first color)
                layout.actionListener?.onColorPreview(colorList[0])
                layout.actionListener?.onColorSelected(colorList[0])
            }
            else -> {
                // otherwise colorList[4]
                layout.actionListener?.onColorPreview(colorList[4])
                layout.actionListener?.onColorSelected(colorList[4])
            }
        }
    }
}
