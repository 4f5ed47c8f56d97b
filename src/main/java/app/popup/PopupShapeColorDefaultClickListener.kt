package app.popup

import android.graphics.Color
import android.view.View

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupShapeColorEditMenuLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.CurveToggleHandler

/**
 * Click listener for shape color edit menu buttons.
 *
 * - 0 = onCurveToggled
 * - any other value = onColorSelected with the first recent color (red by default)
 */
class PopupShapeColorDefaultClickListener(
    private val layout: PopupShapeColorEditMenuLayout,
    private val action: Int
) : View.OnClickListener {

    /**
     * Index 0 passes a new CurveToggleHandler built from this menu.
     */
    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onCurveToggled
                menu.actionListener?.onCurveToggled(CurveToggleHandler(menu))
            }
            else -> {
                // otherwise onColorSelected(first recent color, or default red)
                val color = menu.recentColors.getOrNull(0)?.let { it.color }
                    ?: Color.argb(255, 224, 32, 32)
                menu.actionListener?.onColorSelected(color, null)
            }
        }
    }
}
