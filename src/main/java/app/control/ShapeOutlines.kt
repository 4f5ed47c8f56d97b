package app.control

import android.graphics.PointF
import android.graphics.RectF
import geometry.GeometryUtils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Outline points of the drawn shapes, used to measure a shape's bounds after rotation: the
 * outline is rotated point by point and its extent taken.
 */
object ShapeOutlines {
    /** [count] + 1 evenly spaced points from [start] to [end], both ends included. */
    fun lineOutline(count: Int, start: PointF, end: PointF): ArrayList<PointF> {
        val points = ArrayList<PointF>()
        for (i in 0..count) {
            val t = i.toFloat() / count
            points.add(PointF(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t))
        }
        return points
    }

    /** The triangle inside the rect of the two corners: apex at the top centre, base along the bottom. */
    fun isoscelesOutline(start: PointF, end: PointF): ArrayList<PointF> {
        val rect = GeometryUtils.rectFromPoints(start, end)
        val apex = PointF(rect.centerX(), rect.top)
        val right = PointF(rect.right, rect.bottom)
        val left = PointF(rect.left, rect.bottom)
        val points = ArrayList<PointF>()
        points.addAll(lineOutline(16, apex, right))
        points.addAll(lineOutline(16, right, left))
        points.addAll(lineOutline(16, left, apex))
        return points
    }

    fun ellipseOutline(rect: RectF): ArrayList<PointF> =
        GeometryUtils.ellipsePoints(72, PointF(rect.left, rect.top), PointF(rect.right, rect.bottom))

    /** The vertices DrawingShape.createPolygonPath draws for [sides] sides between the two corners. */
    fun polygonOutline(sides: Int, start: PointF, end: PointF): ArrayList<PointF> {
        val rx = abs(end.x - start.x) / 2f
        val ry = abs(end.y - start.y) / 2f
        val cx = (end.x + start.x) / 2f
        val cy = (end.y + start.y) / 2f
        val angle = 2.0 * Math.PI / sides
        val points = ArrayList<PointF>()
        for (i in 0 until sides) {
            points.add(PointF((cx - sin(angle * i) * rx).toFloat(), (cy - cos(angle * i) * ry).toFloat()))
        }
        return points
    }
}
