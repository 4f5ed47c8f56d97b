package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

/** A stroke recognised as an axis-aligned rectangle, given by two opposite corners. */
class RectangleShape(
    var topLeft: PointF,
    var bottomRight: PointF
) : ShapeBase() {
    override val path: FigureType get() = FigureType.rectangle

    override val points: List<PointF> get() = mutableListOf(topLeft, bottomRight)
}
