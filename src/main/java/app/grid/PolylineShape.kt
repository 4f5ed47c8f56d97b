package app.grid

import android.graphics.PointF
import app.drawing.model.FigureType

/**
 * A stroke recognised as a polyline through [handlePoints]; [mode] is the ShapeDetector.ShapeKind
 * ordinal that tells the pen view how to finish it (closed, U line, curve …).
 */
class PolylineShape(
    private val handlePoints: List<PointF>,
    override val mode: Int = ShapeDetector.ShapeKind.NONE.ordinal
) : ShapeBase() {
    override val path: FigureType get() = FigureType.polyline

    override val points: List<PointF> get() = handlePoints
}
