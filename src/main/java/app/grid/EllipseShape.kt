/*
 * An ellipse shape spanned by two points. path always reports FigureType.ellipse, and points
 * builds a fresh list, start then end, on every read.
 */
package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

class EllipseShape(
        point0: PointF,
        point1: PointF
) : ShapeBase() {
    var startPoint: PointF = PointF()
    var endPoint: PointF = PointF()


    override val path: FigureType get() = FigureType.ellipse

    override val points: List<PointF> get() = mutableListOf<PointF>().also { it.add(startPoint);it.add(endPoint) }
    init {
        this.startPoint = point0
        this.endPoint = point1
    }
}
