package lists

import android.graphics.PointF
import app.drawing2.StrokePoint

/** Point lists in the stroke-point form the geometry helpers take. */
object PointLists {
    /** The points as zero-width stroke points, in the same order. */
    fun of(points: Array<PointF>): ArrayList<StrokePoint> =
        points.mapTo(ArrayList(points.size)) { StrokePoint(it.x, it.y, 0f) }
}
