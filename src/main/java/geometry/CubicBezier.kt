/*
 * Holds a cubic Bézier segment whose endpoints and original control point carry stroke widths. It
 * is built either from a quadratic curve by degree elevation or from ready cubic control points.
 * Each constructor copies every input into new objects, so later changes to the caller's points do
 * not alter the curve.
 */
package geometry

import android.graphics.PointF

import app.drawing2.StrokePoint

class CubicBezier {
    val start: StrokePoint
    /**
     * Stored as given; the curve math in BezierUtils reads control1 and control2 instead.
     */
    val orgControl: StrokePoint
    val end: StrokePoint
    val control1: PointF
    val control2: PointF

    /**
     * Use a quadratic bezier to initiate cubic bezier
     */
    constructor(
        quadStartPt: StrokePoint,
        quadControlPoint: StrokePoint,
        quadEndPt: StrokePoint
    ) {
        start =
            StrokePoint(quadStartPt.x, quadStartPt.y, quadStartPt.width)
        end = StrokePoint(quadEndPt.x, quadEndPt.y, quadEndPt.width)
        orgControl =
            StrokePoint(quadControlPoint.x, quadControlPoint.y, quadControlPoint.width)

        // Degree elevation puts each cubic control point two thirds of the way from an endpoint
        // toward the quadratic control. For example, start (0,0), control (3,3) and end (6,0) give
        // control1 (2,2) and control2 (4,2), and the traced curve stays the same.
        control1 = PointF(
            start.x + (quadControlPoint.x - start.x) * 2F / 3F,
            start.y + (quadControlPoint.y - start.y) * 2F / 3F
        )
        control2 = PointF(
            end.x + (quadControlPoint.x - end.x) * 2F / 3F,
            end.y + (quadControlPoint.y - end.y) * 2F / 3F
        )
    }

    /**
     * Initialize cubic bezier immediately
     */
    constructor(
        cubicStartPt: StrokePoint,
        orgControlPoint: StrokePoint,
        control1: PointF,
        control2: PointF,
        cubicEndPt: StrokePoint
    ) {
        start =
            StrokePoint(cubicStartPt.x, cubicStartPt.y, cubicStartPt.width)
        end =
            StrokePoint(cubicEndPt.x, cubicEndPt.y, cubicEndPt.width)

        orgControl = StrokePoint(
            orgControlPoint.x,
            orgControlPoint.y,
            orgControlPoint.width
        )
        this.control1 = PointF(control1.x, control1.y)
        this.control2 = PointF(control2.x, control2.y)
    }

    /** The point on this curve nearest to [point] (see [BezierUtils.nearestPoint]). */
    fun nearestPoint(point: PointF): PointF = BezierUtils.nearestPoint(this, point)
}
