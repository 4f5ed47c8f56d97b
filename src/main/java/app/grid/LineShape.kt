package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

/** A stroke recognised as a straight line from [startPoint] to [endPoint]. */
class LineShape(
    var startPoint: PointF,
    var endPoint: PointF
) : ShapeBase() {
    override val path: FigureType get() = FigureType.line

    override val points: List<PointF> get() = mutableListOf(startPoint, endPoint)
}
