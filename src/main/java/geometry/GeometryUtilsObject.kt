/*
 * Offers the package's top-level geometry functions as members of one object. Every member except
 * centeredRect computes nothing itself: it passes its arguments on, at most widening a Float angle
 * to Double or, for normalizeRect with a page width, dividing first and normalizing the result.
 * The extra names near the end reach the same functions as the longer names, so either can be
 * used. Nothing is stored, so calls need no order. Where overloads differ only by a Float or
 * Double angle, Kotlin picks one from the argument's static type.
 */
package geometry

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.drawing2.PageRect
import app.drawing2.PointData
import app.drawing2.Stroke
import app.drawing2.StrokePoint

/**
 * The geometry helpers of GeometryUtils.kt under the object name most callers write
 * (GeometryUtils.rotatePoint(...)); each member hands on to the top-level function.
 */
object GeometryUtils {
    fun rectFromPoints(pt1: PointF, pt2: PointF): RectF = geometry.rectFromPoints(pt1, pt2)
    fun createTrianglePath(startPoint: PointF, endPoint: PointF): Path = geometry.createTrianglePath(startPoint, endPoint)
    fun normalizeVector(point: PointF): PointF = geometry.normalizeVector(point)
    /**
     * One-argument form: the rect is normalized without the division by a page width that the
     * two-argument form does first.
     */
    fun normalizeRect(rect: RectF): RectF = geometry.normalizeRect(rect)
    /** [rect] in units of [pageWidth] (a width of 0 leaves it as is), left/top first. */
    fun normalizeRect(rect: RectF, pageWidth: Float): RectF = geometry.normalizeRect(geometry.divideRect(rect, pageWidth))
    fun ellipsePoints(count: Int, start: PointF, end: PointF): ArrayList<PointF> = geometry.ellipsePoints(count, start, end)
    /**
     * Chosen over the Float overload whenever the argument is statically a Double, such as a
     * Math.atan2 result.
     */
    fun radiansToDegrees(radian: Double): Float = geometry.radiansToDegrees(radian)
    /**
     * The Float is widened before the call, and widening is exact, so 1.5707964f arrives as
     * 1.5707963705062866 rather than the Double π/2 of 1.5707963267948966.
     */
    fun radiansToDegrees(radian: Float): Float = geometry.radiansToDegrees(radian.toDouble())
    /**
     * A caller that leaves out rotation sends an explicit 0 to the top-level rectsToSegments.
     */
    fun rectsToSegments(rects: ArrayList<RectF>, isHorizontal: Boolean, bandWidth: Float, rotation: Int = 0): ArrayList<Stroke> = geometry.rectsToSegments(rects, isHorizontal, bandWidth, rotation)
    fun removeDuplicatePoints(points: List<PointF>): ArrayList<PointF> = geometry.removeDuplicatePoints(points)
    fun scaleCircularPoints(scale: Float, points: List<StrokePoint>, roundPoint: Boolean): ArrayList<StrokePoint> = geometry.scaleCircularPoints(scale, points, roundPoint)
    fun scaleAndRoundPoints(scale: Float, points: ArrayList<PointF>): ArrayList<PointF> = geometry.scaleAndRoundPoints(scale, points)
    fun scaleRect(rect: RectF, scale: Float): RectF = geometry.scaleRect(rect, scale)
    fun scaleRectHolder(rect: PageRect, scale: Float): RectF = geometry.scaleRectHolder(rect, scale)
    fun quadrupleSize(size: SizeF): SizeF = geometry.quadrupleSize(size)
    fun scalePointsBySize(points: List<PointData>, size: SizeF): ArrayList<PointData> = geometry.scalePointsBySize(points, size)
    fun unionRects(rect1: RectF, rect2: RectF): RectF = geometry.unionRects(rect1, rect2)
    /**
     * The same division the two-argument normalizeRect applies before normalizing.
     */
    fun divideRect(rc: RectF, value: Float): RectF = geometry.divideRect(rc, value)
    fun degreesToRadians(degree: Float): Float = geometry.degreesToRadians(degree)
    fun interpolateCurve(points: List<StrokePoint>): ArrayList<PointF>? = geometry.interpolateCurve(points)
    fun containsPoint(pt: PointF, rect: RectF): Boolean = geometry.containsPoint(pt, rect)
    fun containsRect(a: RectF, b: RectF): Boolean = geometry.containsRect(a, b)
    fun distance(pt0: PointF, pt1: PointF): Float = geometry.distance(pt0, pt1)
    fun dotProduct(pt1: PointF, pt2: PointF): Float = geometry.dotProduct(pt1, pt2)
    /**
     * Short name for dotProduct; both reach one top-level function.
     */
    fun dot(pt1: PointF, pt2: PointF): Float = geometry.dotProduct(pt1, pt2)
    fun normalized(point: PointF): PointF = geometry.normalizeVector(point)
    fun farthestPoint(points: ArrayList<PointF>): PointF? = geometry.farthestPoint(points)
    fun angleBetween(pt1: PointF, pt2: PointF): Float = geometry.angleBetween(pt1, pt2)
    fun midpoint(pt1: PointF, pt2: PointF): PointF = geometry.midpoint(pt1, pt2)
    fun rotatePointInRect(point: PointF, centerRect: RectF, rotationAngle: Float): PointF = geometry.rotatePointInRect(point, centerRect, rotationAngle)
    fun angleOf(pt: PointF): Float = geometry.angleOf(pt)
    /**
     * Takes an ArrayList and goes to boundsOfPoints, a different top-level function from the
     * boundsOfPointList that boundsOfPointList, boundsOf and boundingRect all use.
     */
    fun boundsOfPoints(points: ArrayList<StrokePoint>): RectF = geometry.boundsOfPoints(points)
    fun boundsOfPointList(points: List<StrokePoint>): RectF = geometry.boundsOfPointList(points)
    fun boundsOfPointFs(points: List<PointF>): RectF = geometry.boundsOfPointFs(points)
    fun expandedSegmentBounds(splitPoints: List<StrokePoint>, width: Float): RectF = geometry.expandedSegmentBounds(splitPoints, width)
    fun segmentRects(width: Float, splitPoints: ArrayList<StrokePoint>): ArrayList<RectF> = geometry.segmentRects(width, splitPoints)
    fun rotatedBounds(angle: Double, rect: RectF): RectF = geometry.rotatedBounds(angle, rect)
    fun computeMarkerRect(markerRect: RectF, rotation: Float, pageSize: SizeF, makeSquare: Boolean): RectF = geometry.computeMarkerRect(markerRect, rotation, pageSize, makeSquare)
    fun rotatePath(path: Path, angle: Double): Unit = geometry.rotatePath(path, angle)
    /**
     * The nullable result is returned unchanged, so callers must handle a null from the top-level
     * rotatePoint.
     */
    fun rotatePoint(pt: PointF, centerPoint: PointF, degrees: Double): PointF? = geometry.rotatePoint(pt, centerPoint, degrees)
    fun intersectsRect(a: RectF, b: RectF): Boolean = geometry.intersectsRect(a, b)
    /**
     * The same check the RectF extension intLapVertIcally makes, taking both rects as arguments.
     */
    fun overlapsVertically(selfRect: RectF, containRect: RectF): Boolean = geometry.overlapsVertically(selfRect, containRect)
    fun pointsIntersectRect(drawingRect: RectF, points: List<StrokePoint>): Boolean = geometry.pointsIntersectRect(drawingRect, points)

    // Other names callers use for the same operations.
    fun boundsOf(points: List<StrokePoint>): RectF = geometry.boundsOfPointList(points)
    /**
     * Unlike rectsToSegments above, this passes no rotation, so the top-level function's own
     * handling of an omitted rotation applies instead of this object's 0.
     */
    fun toStrokes(rects: ArrayList<RectF>, isHorizontal: Boolean, bandWidth: Float): ArrayList<Stroke> =
        geometry.rectsToSegments(rects, isHorizontal, bandWidth)
    /**
     * Goes to scaleStrokePoints, which takes whole strokes, not to scaleCircularPoints, which
     * scalePoints uses for a flat point list.
     */
    fun toStrokePoints(scale: Float, paths: List<Stroke>, roundPoint: Boolean): ArrayList<StrokePoint> =
        geometry.scaleStrokePoints(scale, paths, roundPoint)
    /**
     * Same call as scalePointsBySize under another name.
     */
    fun normalizePoints(points: List<PointData>, size: SizeF): ArrayList<PointData> = geometry.scalePointsBySize(points, size)
    fun fitRect(markerRect: RectF, rotation: Float, pageSize: SizeF, makeSquare: Boolean): RectF =
        geometry.computeMarkerRect(markerRect, rotation, pageSize, makeSquare)
    /**
     * unionRect and union are both further names for unionRects.
     */
    fun unionRect(rect1: RectF, rect2: RectF): RectF = geometry.unionRects(rect1, rect2)
    /**
     * toDegree and toDegrees(Float) make the same call, widening first like
     * radiansToDegrees(Float).
     */
    fun toDegree(radian: Float): Float = geometry.radiansToDegrees(radian.toDouble())
    fun toDegrees(radian: Float): Float = geometry.radiansToDegrees(radian.toDouble())
    fun union(rect1: RectF, rect2: RectF): RectF = geometry.unionRects(rect1, rect2)
    fun toPageRect(rect: PageRect, scale: Float): RectF = geometry.scaleRectHolder(rect, scale)
    fun scalePoints(scale: Float, points: List<StrokePoint>, roundPoint: Boolean): ArrayList<StrokePoint> =
        geometry.scaleCircularPoints(scale, points, roundPoint)
    /**
     * Same call as toStrokes; rotation is again left out.
     */
    fun toLines(rects: ArrayList<RectF>, isHorizontal: Boolean, bandWidth: Float): ArrayList<Stroke> =
        geometry.rectsToSegments(rects, isHorizontal, bandWidth)
    fun toDegrees(radian: Double): Float = geometry.radiansToDegrees(radian)
    fun boundingRect(points: List<StrokePoint>): RectF = geometry.boundsOfPointList(points)

    // Callers holding the angle as a Float.
    fun rotatePoint(pt: PointF, centerPoint: PointF, degrees: Float): PointF? = geometry.rotatePoint(pt, centerPoint, degrees.toDouble())
    /**
     * The Float angle is widened, then the call matches the Double rotatedBounds.
     */
    fun rotatedBounds(angle: Float, rect: RectF): RectF = geometry.rotatedBounds(angle.toDouble(), rect)

    /** A rect of [size] whose centre is [center]. */
    fun centeredRect(center: PointF, size: SizeF): RectF = RectF(
        center.x - size.width / 2f,
        center.y - size.height / 2f,
        center.x + size.width / 2f,
        center.y + size.height / 2f
    )
}
