package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

/** A stroke recognised as a rhombus; the vertices run top, left, bottom, right. */
class RhombusShape(
    var top: PointF,
    var left: PointF,
    var bottom: PointF,
    var right: PointF
) : ShapeBase() {
    override val path: FigureType get() = FigureType.rhombus

    override val points: List<PointF> get() = mutableListOf(top, left, bottom, right)
}
