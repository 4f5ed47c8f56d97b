/*
 * A triangle built from three replaceable corner points, reporting the triangle figure type.
 */
package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

class TriangleShape(
    point0: PointF,
    point1: PointF,
    point2: PointF,
) : ShapeBase() {
    @JvmField
    var firstPoint: PointF = point0

    @JvmField
    var secondPoint: PointF = point1

    @JvmField
    var thirdPoint: PointF = point2

    /**
     * A new list on each read, so changing it leaves the corners untouched, though the PointF
     * objects are shared.
     */
    override val points: MutableList<PointF>
        get() = mutableListOf(firstPoint, secondPoint, thirdPoint)

    override val path: FigureType
        get() = FigureType.triangle
}
