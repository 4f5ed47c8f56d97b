/*
 * Click handler that, depending on its fixed position, sets the layout's shape type or switches
 * the stroke to a dotted style.
 */
package app.shape.listener

import android.view.View

import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

import app.drawing.model.LineStyle
import app.drawing.model.ShapeType

/**
 * Position picks the action: line shape, dotted line style or ellipse.
 */
class ShapeOutlineClickListener(
    private val layout: ShapeEdtingLayout,
    private val position: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (position) {
            0 -> layout.setShapeType(ShapeType.line)
            1 -> {
                // Writes the class-level lineStyle first, so the dotted choice is shared and then
                // passed to selectLineStyle.
                ShapeEdtingLayout.lineStyle = LineStyle.DOT.value
                layout.selectLineStyle(ShapeEdtingLayout.lineStyle)
            }
            else -> layout.setShapeType(ShapeType.ellipse)
        }
    }
}
