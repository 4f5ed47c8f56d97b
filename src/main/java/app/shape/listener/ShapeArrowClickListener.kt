package app.shape.listener

import android.view.View

import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

import app.drawing.model.ShapeType

/**
 * Position picks the action: arrow shape, decrease stroke width or isosceles triangle.
 */
class ShapeArrowClickListener(
    private val layout: ShapeEdtingLayout,
    private val position: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (position) {
            0 -> layout.setShapeType(ShapeType.arrow)
            // Position 1 changes stroke width instead of the shape; positions above 1 select the
            // triangle.
            1 -> ShapeEdtingLayout.decreaseStrokeWidth(layout)
            else -> layout.setShapeType(ShapeType.isoscelestriangle)
        }
    }
}
