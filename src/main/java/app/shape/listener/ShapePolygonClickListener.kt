/*
 * Click handler that, by its fixed position, sets a shape type or widens the stroke.
 */
package app.shape.listener

import android.view.View

import com.belvirix.flexcilnote.ui.ballonpopup.shape.ShapeEdtingLayout

import app.drawing.model.ShapeType

/**
 * Position picks the action: polygon shape, increase stroke width or rectangle.
 */
class ShapePolygonClickListener(
    private val layout: ShapeEdtingLayout,
    private val position: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (position) {
            0 -> layout.setShapeType(ShapeType.polygon)
            // Width changes go through a class-level function given the layout, not a method
            // called on it.
            1 -> ShapeEdtingLayout.increaseStrokeWidth(layout)
            else -> layout.setShapeType(ShapeType.rectangle)
        }
    }
}
