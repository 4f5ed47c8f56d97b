package app.grid

import android.graphics.PointF
import app.drawing.model.ShapeType
import kotlin.math.acos
import kotlin.math.max

/**
 * Sorts the vertices fitPolyline found into the open and closed kinds the pen view finishes
 * differently (closed polygon, crossing polyline, U and V lines, curves).
 */
object ShapeDetector {
    /**
     * Stroke width the detection runs with; callers set it to the pen's stroke scale for one
     * recognition. Wider strokes need a larger bow before a line counts as bent.
     */
    @JvmField
    var tolerance: Float = 1.0f

    enum class ShapeKind { NONE, CLOSE, CROSS, FREE_ULINE, ULINE, VLINE, POLYCURVE }

    /**
     * Returns the vertices to keep and the [ShapeKind] ordinal, or null when the vertices stay a
     * plain line or polyline. [shapeMode] is the pen's ShapeType value; in curve mode open strokes
     * become curves.
     */
    fun detectShape(shapeMode: Int, points: List<PointF>, vertices: List<PointF>): Pair<List<PointF>, Int>? {
        if (vertices.size < 2 || points.isEmpty()) return null
        val isCurve = shapeMode == ShapeType.curve.value
        val first = vertices.first()
        val last = vertices.last()
        // Ends closer than a tenth of the stroke's size (at least 30 px) meet.
        val closeDistance = max(30f, max(spanX(points), spanY(points)) / 10f)

        if (vertices.size == 2) {
            if (!isCurve) return null
            // A two-vertex stroke drawn in curve mode bends through its point farthest from the
            // chord, once that bow is clearly more than the stroke width.
            var apex: PointF? = null
            var apexDistance = 0f
            for (point in points) {
                val d = distanceToLine(point, first, last)
                if (d > apexDistance) {
                    apexDistance = d
                    apex = point
                }
            }
            if (apex == null || apexDistance < max(closeDistance / 2f, tolerance * 2f)) return null
            return Pair(listOf(first, apex, last), ShapeKind.FREE_ULINE.ordinal)
        }

        if (vertices.size >= 4 && distance(first, last) < closeDistance) {
            // The closing vertex repeats the start, so it is dropped.
            return Pair(vertices.subList(0, vertices.size - 1).toList(), ShapeKind.CLOSE.ordinal)
        }
        if (crossesItself(vertices)) {
            return Pair(vertices, ShapeKind.CROSS.ordinal)
        }
        if (vertices.size == 3) {
            if (isCurve) return Pair(vertices, ShapeKind.ULINE.ordinal)
            // A sharp turn (under 60 degrees) at the middle vertex makes a V.
            if (angleAt(vertices[1], first, last) < Math.PI / 3) {
                return Pair(vertices, ShapeKind.VLINE.ordinal)
            }
            return null
        }
        return if (isCurve) Pair(vertices, ShapeKind.POLYCURVE.ordinal) else null
    }

    private fun spanX(points: List<PointF>): Float = points.maxOf { it.x } - points.minOf { it.x }

    private fun spanY(points: List<PointF>): Float = points.maxOf { it.y } - points.minOf { it.y }

    private fun distance(a: PointF, b: PointF): Float = PointF(b.x - a.x, b.y - a.y).length()

    private fun distanceToLine(p: PointF, a: PointF, b: PointF): Float {
        val length = distance(a, b)
        if (length == 0f) return distance(p, a)
        val cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
        return Math.abs(cross) / length
    }

    /** Angle in radians between the legs from [vertex] to [a] and to [b]. */
    private fun angleAt(vertex: PointF, a: PointF, b: PointF): Double {
        val la = distance(vertex, a)
        val lb = distance(vertex, b)
        if (la == 0f || lb == 0f) return Math.PI
        val dot = (a.x - vertex.x) * (b.x - vertex.x) + (a.y - vertex.y) * (b.y - vertex.y)
        return acos((dot / (la * lb)).toDouble().coerceIn(-1.0, 1.0))
    }

    /** True when two segments that do not share a vertex intersect. */
    private fun crossesItself(vertices: List<PointF>): Boolean {
        for (i in 0 until vertices.size - 1) {
            for (j in i + 2 until vertices.size - 1) {
                if (segmentsIntersect(vertices[i], vertices[i + 1], vertices[j], vertices[j + 1])) return true
            }
        }
        return false
    }

    private fun segmentsIntersect(p1: PointF, p2: PointF, p3: PointF, p4: PointF): Boolean {
        val d1 = orientation(p3, p4, p1)
        val d2 = orientation(p3, p4, p2)
        val d3 = orientation(p1, p2, p3)
        val d4 = orientation(p1, p2, p4)
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))
    }

    private fun orientation(a: PointF, b: PointF, c: PointF): Float =
        (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
}
