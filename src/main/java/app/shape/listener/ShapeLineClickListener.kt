/*
 * Click handler for a shape-editing option, where the position fixed at construction decides
 * whether a click changes the line style or the shape type.
 */
package app.shape.listener

import android.view.View

import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

import app.drawing.model.LineStyle
import app.drawing.model.ShapeType

/**
 * Position picks the action: solid line, dashed line, freeform polygon or curve.
 */
class ShapeLineClickListener(
    private val layout: ShapeEdtingLayout,
    private val position: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (position) {
            0 -> {
                // The style is stored in the class-level ShapeEdtingLayout.lineStyle first, so the
                // value is shared across instances and then read back by selectLineStyle.
                ShapeEdtingLayout.lineStyle = LineStyle.LINE.value
                layout.selectLineStyle(ShapeEdtingLayout.lineStyle)
            }
            1 -> {
                ShapeEdtingLayout.lineStyle = LineStyle.DASH.value
                layout.selectLineStyle(ShapeEdtingLayout.lineStyle)
            }
            2 -> layout.setShapeType(ShapeType.freeformpolygon)
            else -> layout.setShapeType(ShapeType.curve)
        }
    }
}
