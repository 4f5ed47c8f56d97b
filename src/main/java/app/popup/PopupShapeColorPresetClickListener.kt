package app.popup

import android.graphics.Color
import android.view.View

import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupShapeColorEditMenuLayout

/**
 * Click listener for preset/recent color buttons in the shape color edit menu.
 *
 * - 0 = onColorSelected(preset[0] stroke, preset[0] fill)
 * - any other value = onColorSelected(recent[1] color, or default orange, null)
 */
class PopupShapeColorPresetClickListener(
    private val layout: PopupShapeColorEditMenuLayout,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val menu = layout
        when (action) {
            0 -> {
                // 0 = onColorSelected(preset[0] stroke, preset[0] fill)
                if (menu.presetColors.size >= 2) {
                    val strokeColor = menu.presetColors[0].strokeColor
                    val fillColor = menu.presetColors[0].fillColor
                    menu.actionListener?.onColorSelected(strokeColor, fillColor)
                }
            }
            else -> {
                // otherwise onColorSelected(recent[1] color, null)
                val secondColor = menu.recentColors.getOrNull(1)?.let { it.color }
                    ?: Color.argb(255, 250, 100, 0)
                menu.actionListener?.onColorSelected(secondColor, null)
            }
        }
    }
}
