/*
 * Holds a quadratic Bezier stroke segment with its own copies of the start, control and end
 * points, each with a width. The constructor estimates the curve length once. BezierLineRenderer
 * uses that length to choose its sample count and keeps the samples in sampledPoints.
 */
package app.draw.bezier

import android.graphics.PointF
import app.drawing2.StrokePoint
import kotlin.math.sqrt

class BezierQuad(
    quadStartPt: StrokePoint,
    quadControlPoint: StrokePoint,
    quadEndPt: StrokePoint
) {

    val startPt = StrokePoint(
        quadStartPt.x, quadStartPt.y,
        quadStartPt.width
    )
    val controlPt = StrokePoint(
        quadControlPoint.x,
        quadControlPoint.y, quadControlPoint.width
    )
    val endPt = StrokePoint(
        quadEndPt.x,
        quadEndPt.y, quadEndPt.width
    )

    /**
     * Null until the first draw fills it; later draws reuse it.
     */
    var sampledPoints: ArrayList<StrokePoint>? = null

    val length: Float

    init {
        // cubic control points equivalent to the quadratic curve
        val startPoint = PointF(
            startPt.x + (2f / 3f) * (controlPt.x - startPt.x),
            startPt.y + (2f / 3f) * (controlPt.y - startPt.y)
        )
        val endPoint = PointF(
            endPt.x + (2f / 3f) * (controlPt.x - endPt.x),
            endPt.y + (2f / 3f) * (controlPt.y - endPt.y)
        )

        // Sums 10 chords of the equivalent cubic at t = 0, 0.1, ... 1, which never exceeds the
        // true arc length; start (0,0), control (5,0) and end (10,0) give cubic points (3.33,0)
        // and (6.67,0) and length 10.
        var length = 0f
        var beforeX = 0.0
        var beforeY = 0.0
        for (i in 0..10) {
            val t = i / 10f
            val td = t.toDouble()
            val x = (1 - td) * (1 - td) * (1 - td) * startPt.x +
                    3 * (1 - td) * (1 - td) * td * startPoint.x +
                    3 * (1 - td) * td * td * endPoint.x +
                    t * t * t * endPt.x

            val y = (1 - td) * (1 - td) * (1 - td) * startPt.y +
                    3 * (1 - td) * (1 - td) * td * startPoint.y +
                    3 * (1 - td) * td * td * endPoint.y +
                    t * t * t * endPt.y

            if (i > 0) {
                val deltaX = x - beforeX
                val deltaY = y - beforeY
                length += sqrt(deltaX * deltaX + deltaY * deltaY).toFloat()
            }
            beforeX = x
            beforeY = y
        }

        this.length = length
    }
}
