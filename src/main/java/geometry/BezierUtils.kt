/*
 * Evaluates cubic Bézier curves in Bernstein form, B(t) = u³·start + 3u²t·control1 + 3ut²·control2
 * + t³·end with u = 1 − t. sample turns one curve into a fixed list of width-carrying stroke
 * points. nearestPoint first measures the curve with a coarse polyline, then scans it at a step
 * density matched to that length. Both read only the start, control1, control2 and end of the
 * given CubicBezier and change nothing.
 */
package geometry

import android.graphics.PointF

import app.drawing2.StrokePoint

import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt

object BezierUtils {
    fun sample(cubicBezier: CubicBezier): ArrayList<StrokePoint> {
        // Ten points are produced at t = 0, 0.1, …, 0.9; t = 1 is never evaluated, so the end
        // point itself is not in the list.
        val samples = 10

        val points = ArrayList<StrokePoint>()

        var w = cubicBezier.start.width
        // Width steps with the index, not with distance along the curve: start width 2 and end
        // width 4 give dw = 0.2 and widths 2.0, 2.2, …, 3.8.
        val dw = (cubicBezier.end.width - cubicBezier.start.width) / samples

        (0 until samples).forEach { i ->
            val t = i.toFloat() / samples

            val t2 = t * t
            val t3 = t2 * t
            val u = 1 - t
            val u2 = u * u
            val u3 = u2 * u

            val x = u3 * cubicBezier.start.x +
                    3 * u2 * t * cubicBezier.control1.x +
                    3 * u * t2 * cubicBezier.control2.x +
                    t3 * cubicBezier.end.x

            val y = u3 * cubicBezier.start.y +
                    3 * u2 * t * cubicBezier.control1.y +
                    3 * u * t2 * cubicBezier.control2.y +
                    t3 * cubicBezier.end.y

            points.add(StrokePoint(x, y, w))

            w += dw
        }

        return points
    }

    fun nearestPoint(cubicBezier: CubicBezier, point: PointF) : PointF {
        val q = 10
        var length = 0f
        var prevX = 0.0
        var prevY = 0.0
        // 曲線の長さを折れ線で近似する
        for (j in 0..q) {
            val t = j.toFloat() / q
            val td = t.toDouble()
            val u = 1.0 - td
            val x = cubicBezier.control2.x * 3.0 * u * td * td + (cubicBezier.control1.x * 3.0 * u * u * td + cubicBezier.start.x * u * u * u) + cubicBezier.end.x * t * t * t
            val y = cubicBezier.end.y * t * t * t + (cubicBezier.control2.y * 3.0 * u * td * td + (cubicBezier.control1.y * 3.0 * u * u * td + cubicBezier.start.y * u * u * u))
            if (j > 0) {
                val dx = x - prevX
                val dy = y - prevY
                length += sqrt(dy * dy + dx * dx).toFloat()
            }
            prevX = x
            prevY = y
        }
        // 長さに応じた分割数で曲線上の点を調べ、最も近い点を探す
        val qx = ceil(length)
        var retX = cubicBezier.start.x
        var retY = cubicBezier.start.y
        val p1 = PointF(retX, retY)
        // Squared distances are enough for comparison, so no square root is taken; the start point
        // is the first candidate.
        var dis = ((p1.x.toDouble() - point.x).pow(2.0) + (p1.y.toDouble() - point.y).pow(2.0)).toFloat()
        var j = 0
        while (j.toFloat() < qx) {
            val t = j.toFloat() / qx
            val t2 = t * t
            val t3 = t2 * t
            val u = 1 - t
            val u2 = u * u
            val u3 = u2 * u

            val x = u3 * cubicBezier.start.x +
                    3 * u2 * t * cubicBezier.control1.x +
                    3 * u * t2 * cubicBezier.control2.x +
                    t3 * cubicBezier.end.x

            val y = u3 * cubicBezier.start.y +
                    3 * u2 * t * cubicBezier.control1.y +
                    3 * u * t2 * cubicBezier.control2.y +
                    t3 * cubicBezier.end.y

            j++
            val p = PointF(x, y)
            val newDis = ((p.x.toDouble() - point.x).pow(2.0) + (p.y.toDouble() - point.y).pow(2.0)).toFloat()
            // The strict comparison keeps the earliest point when distances are equal.
            if(dis > newDis) {
                dis = newDis
                retX = x
                retY = y
            }
        }

        return PointF(retX, retY)
    }
}
