/*
 * Stateless geometry helpers for a drawing canvas: bounding boxes, rectangle tests, scaling,
 * rotation, ellipse and Catmull-Rom sampling, and conversion of rectangles into two-point strokes.
 * Several helpers build on one another: normalizeRect comes before the containment, overlap and
 * intersection tests; distance feeds interpolateCurve and farthestPoint; rotatePoint feeds
 * rotatedBounds; boundsOfPoints feeds the segment-bounds helpers. Rectangles may arrive with left
 * > right or top > bottom. The test helpers normalize them first, while the scaling and union
 * helpers use them as given. Most functions return new objects; rotatePath instead changes the
 * Path it is given.
 */
package geometry

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.drawing2.PageRect
import app.drawing2.PointData
import app.drawing2.Stroke
import app.drawing2.StrokePoint
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Inclusive test against the box spanned by two corners given in any order, e.g. p1=(10,0),
 * p2=(0,10) spans 0..10 on both axes, so (10,10) counts as inside.
 */
fun isWithinBounds(x: Float, y: Float, p1: PointF, p2: PointF): Boolean {
    val left = minOf(p1.x, p2.x)
    val right = maxOf(p1.x, p2.x)
    val top = minOf(p1.y, p2.y)
    val bottom = maxOf(p1.y, p2.y)
    return x in left..right && y in top..bottom
}

fun rectFromPoints(pt1: PointF, pt2: PointF): RectF {
    return RectF(
        if (pt1.x < pt2.x) pt1.x else pt2.x,
        if (pt1.y < pt2.y) pt1.y else pt2.y,
        if (pt1.x > pt2.x) pt1.x else pt2.x,
        if (pt1.y > pt2.y) pt1.y else pt2.y,
    )
}

/**
 * Draws a triangle inscribed in the drag box. The apex sits at the center of the start point's
 * horizontal edge and the base lies along the end point's edge. The last lineTo returns to the
 * apex instead of calling close().
 */
fun createTrianglePath(startPoint: PointF, endPoint: PointF): Path {
    val bounds = rectFromPoints(startPoint, endPoint)
    return Path().apply {
        if (startPoint.y > endPoint.y) {
            moveTo(bounds.centerX(), bounds.bottom)
            lineTo(bounds.right, bounds.top)
            lineTo(bounds.left, bounds.top)
            lineTo(bounds.centerX(), bounds.bottom)
        } else {
            moveTo(bounds.centerX(), bounds.top)
            lineTo(bounds.right, bounds.bottom)
            lineTo(bounds.left, bounds.bottom)
            lineTo(bounds.centerX(), bounds.top)
        }
    }
}

/**
 * Scales a copy of the vector to unit length, e.g. (3,4) becomes (0.6,0.8); the return inside
 * apply exits the whole function, so a zero vector comes back as an unchanged copy.
 */
fun normalizeVector(point: PointF): PointF {
    val result = PointF(point.x, point.y).apply {
        val len = length()
        if (len == 0f) return this
        x = point.x / len
        y = point.y / len
    }
    return result
}

fun normalizeRect(rect: RectF): RectF {
    return RectF(
        min(rect.left, rect.right),
        min(rect.top, rect.bottom),
        max(rect.left, rect.right),
        max(rect.top, rect.bottom)
    )
}

/**
 * Samples the ellipse inscribed in the start/end box, beginning at angle π/2 (y = centerY - b, the
 * start.y edge) and returning count + 1 points, the last repeating the first to close it. a and b
 * keep their sign, so the drag direction flips the traversal. Example: count=4, start (0,0), end
 * (4,2) gives (2,0),(0,1),(2,2),(4,1),(2,0).
 */
fun ellipsePoints(count: Int, start: PointF, end: PointF): ArrayList<PointF> {
    val a = (end.x - start.x) / 2
    val b = (end.y - start.y) / 2
    val centerX = (start.x + end.x) / 2
    val centerY = (start.y + end.y) / 2
    val dt = (Math.PI * 2 / count).toFloat()
    val startAngle = Math.PI / 2
    val initialX = centerX + a * cos(startAngle).toFloat()
    val initialY = centerY - b * sin(startAngle).toFloat()
    val initialPoint = PointF(initialX, initialY)
    val pointSet = arrayListOf(initialPoint)
    for (index in 1 until count) {
        val angle = startAngle + index * dt
        pointSet.add(PointF(centerX + a * cos(angle).toFloat(), centerY - b * sin(angle).toFloat()))
    }
    pointSet.add(PointF(initialX, initialY))

    return pointSet
}

/** Radians to Degrees **/
fun radiansToDegrees(radian: Double): Float {
    return (radian / Math.PI * 180.0f).toFloat()
}

/**
 * Turns each rectangle into a two-point Stroke along a baseline. Stroke width is bandWidth in
 * horizontal mode, otherwise the rectangle's height. At rotation 0 the segment runs left to right
 * along the bottom edge (horizontal mode) or centerY.
 */
fun rectsToSegments(
    rects: ArrayList<RectF>,
    isHorizontal: Boolean,
    bandWidth: Float,
    rotation: Int = 0
): ArrayList<Stroke> {
    val blocks = arrayListOf<Stroke>()
    if (rotation != 0) {
        rects.forEach { rc ->
            val width = if (isHorizontal) bandWidth.toDouble() else rc.height().toDouble()
            when (rotation) {
                // At 90 and 270 the axes swap: the rectangle's top and bottom become the segment's
                // x coordinates, and the baseline (left or right edge in horizontal mode, else
                // centerY) becomes its y.
                90 -> {
                    val baseline = if (isHorizontal) rc.left else rc.centerY()
                    val pointList = arrayListOf(PointData(rc.top, baseline), PointData(rc.bottom, baseline))
                    blocks.add(Stroke(pointList, width))
                }

                270 -> {
                    val baseline = if (isHorizontal) rc.right else rc.centerY()
                    val pointList = arrayListOf(PointData(rc.top, baseline), PointData(rc.bottom, baseline))
                    blocks.add(Stroke(pointList, width))
                }

                else -> {
                    // Any other non-zero rotation, such as 180, runs along the top edge where
                    // rotation 0 uses the bottom edge.
                    val baseline = if (isHorizontal) rc.top else rc.centerY()
                    val pointList = arrayListOf(PointData(rc.left, baseline), PointData(rc.right, baseline))
                    blocks.add(Stroke(pointList, width))
                }
            }
        }
    } else {
        rects.forEach { rc ->
            val width = if (isHorizontal) bandWidth.toDouble() else rc.height().toDouble()
            val baseline = if (isHorizontal) rc.bottom else rc.centerY()
            val pointList = arrayListOf(PointData(rc.left, baseline), PointData(rc.right, baseline))
            blocks.add(Stroke(pointList, width))
        }
    }
    return blocks
}

/**
 * Keeps the first occurrence of each exact coordinate pair in input order by comparing against
 * everything kept so far, so the cost grows with the square of the size. Kept points are copies,
 * not the caller's objects.
 */
fun removeDuplicatePoints(points: List<PointF>): ArrayList<PointF> {
    val result = arrayListOf<PointF>()

    for (item in points) {
        val point = PointF(item.x, item.y)
        var duplicate = false
        for (compare in result) {
            duplicate = compare.x == point.x && compare.y == point.y
            if (duplicate) break
        }
        if (!duplicate) result.add(point)
    }

    return result
}

/**
 * With roundPoint, adding 0.5 and truncating rounds half up for non-negative values, e.g. 2.3 * 2
 * = 4.6 gives 5, but moves negative values toward zero, e.g. -1.7 gives -1.
 */
fun scaleCircularPoints(scale: Float, points: List<StrokePoint>, roundPoint: Boolean): ArrayList<StrokePoint> {
    val zoomPoints = arrayListOf<StrokePoint>()
    if (roundPoint) {
        points.forEach { point ->
            val x = (point.x * scale + 0.5f).toInt().toFloat()
            val y = (point.y * scale + 0.5f).toInt().toFloat()
            val width = (point.width * scale + 0.5f).toInt().toFloat()
            zoomPoints.add(StrokePoint(x, y, width))
        }
    } else {
        points.forEach { point ->
            val x = point.x * scale
            val y = point.y * scale
            val width = point.width * scale
            zoomPoints.add(StrokePoint(x, y, width))
        }
    }
    return zoomPoints
}

/**
 * Flattens every stroke into one point list, giving each point its stroke's scaled width; stroke
 * boundaries are not kept in the result.
 */
fun scaleStrokePoints(scale: Float, paths: List<Stroke>, roundPoint: Boolean): ArrayList<StrokePoint> {
    val zoomPoints = arrayListOf<StrokePoint>()
    if (roundPoint) {
        paths.forEach { stroke ->
            stroke.points.forEach { point ->
                val x = (point.x * scale + 0.5f).toInt().toFloat()
                val y = (point.y * scale + 0.5f).toInt().toFloat()
                val width = (stroke.width * scale + 0.5f).toInt().toFloat()
                zoomPoints.add(StrokePoint(x, y, width))
            }
        }
    } else {
        paths.forEach { stroke ->
            stroke.points.forEach { point ->
                val x = point.x * scale
                val y = point.y * scale
                val width = stroke.width * scale
                zoomPoints.add(StrokePoint(x, y, width.toFloat()))
            }
        }
    }
    return zoomPoints
}

fun scalePoint(scale: Float, pt: PointF): PointF {
    return PointF(pt.x * scale, pt.y * scale)
}

/**
 * Rounds the same way as scaleCircularPoints: truncation after adding 0.5.
 */
fun scaleAndRoundPoints(scale: Float, points: ArrayList<PointF>): ArrayList<PointF> {
    val zoomPoints = arrayListOf<PointF>()
    points.forEach { point ->
        val x = (point.x * scale + 0.5f).toInt().toFloat()
        val y = (point.y * scale + 0.5f).toInt().toFloat()
        zoomPoints.add(PointF(x, y))
    }
    return zoomPoints
}

/**
 * Scales about the origin, e.g. (10,20,30,50) at scale 2 gives (20,40,60,100); right and bottom
 * come from the scaled size, so an inverted rectangle stays inverted.
 */
fun scaleRect(
    rect: RectF,
    scale: Float,
): RectF {
    val left = rect.left * scale
    val top = rect.top * scale
    val right = rect.width() * scale + left
    val bottom = rect.height() * scale + top
    return RectF(left, top, right, bottom)
}

/**
 * Converts with PageRect.toRectF and then scales about the origin through scaleRect.
 */
fun scaleRectHolder(rect: PageRect, scale: Float): RectF {
    return scaleRect(rect.toRectF(), scale)
}

fun quadrupleSize(size: SizeF): SizeF {
    return SizeF(size.width * 4, size.height * 4)
}

/**
 * Divides both coordinates by the width only, so height plays no part, e.g. width 200 maps
 * (100,50) to (0.5,0.25); a zero width leaves points unchanged.
 */
fun scalePointsBySize(points: List<PointData>, size: SizeF): ArrayList<PointData> {
    val scaledPoints = arrayListOf<PointData>()
    val scale = if (size.width != 0f) size.width else 1f
    points.forEach {
        val x = it.x / scale
        val y = it.y / scale
        scaledPoints.add(PointData(x, y))
    }
    return scaledPoints
}

/**
 * Expands a copy of rect1 to take in both corners of rect2, so rect2's corner order does not
 * matter and rect1 is left untouched.
 */
fun unionRects(rect1: RectF, rect2: RectF): RectF {
    val rc = RectF(rect1)
    rc.union(rect2.left, rect2.top)
    rc.union(rect2.right, rect2.bottom)
    return rc
}

/**
 * A zero divisor is replaced by 1, giving an unscaled copy.
 */
fun divideRect(rc: RectF, value: Float): RectF {
    var divisor = value
    if (divisor == 0f) divisor = 1f
    return RectF(rc.left / divisor, rc.top / divisor, rc.right / divisor, rc.bottom / divisor)
}

fun degreesToRadians(degree: Float): Float {
    return (degree * Math.PI / 180.0f).toFloat()
}

// Pads both ends with duplicates and samples a Catmull-Rom segment for every four consecutive points.
fun interpolateCurve(points: List<StrokePoint>): ArrayList<PointF>? {
    // An empty list returns null; a single point gives an empty result, because the padded list
    // then has only three entries.
    var startPoint = points.firstOrNull() ?: return null
    var endPoint = points.lastOrNull() ?: return null
    val pointList = arrayListOf<StrokePoint>()
    pointList.addAll(points)
    pointList.add(0, startPoint)
    // Inserting at lastIndex puts the duplicate before the final element, which still leaves the
    // last point doubled: [A,B,C] becomes [A,A,B,C,C].
    pointList.add(pointList.lastIndex, endPoint)

    // Sum of truncated segment lengths over the padded list; the duplicates add zero.
    val totalDistance = pointList.mapIndexed { index, pt ->
        if (index == 0) return@mapIndexed 0
        val prePt = pointList[index - 1]
        distance(prePt.toPointF(), pt.toPointF()).toInt()
    }.sum()

    val points = arrayListOf<PointF>()
    var index = 0
    // Each window of four padded points yields samples from pt1 up to, but not including, pt2, so
    // n input points give n - 1 windows. The final input point is never emitted itself.
    while (index < pointList.size - 3) {
        var pt0 = pointList[index].toPointF()
        var pt1 = pointList[index + 1].toPointF()
        var pt2 = pointList[index + 2].toPointF()
        var pt3 = pointList[index + 3].toPointF()

        var dst01 = distance(pt0, pt1).toInt()
        // Each side's sample share is its truncated length over the total, scaled to 200, plus 20,
        // capped at 200, e.g. a length of 25 in a total of 100 gives 70. A window therefore gets
        // 60 to 600 samples.
        dst01 = (dst01 / totalDistance.toFloat() * 200 + 20).toInt()
        dst01 = min(dst01, 200)
        var dst12 = distance(pt1, pt2).toInt()
        dst12 = (dst12 / totalDistance.toFloat() * 200 + 20).toInt()
        dst12 = min(dst12, 200)
        var dst23 = distance(pt2, pt3).toInt()
        dst23 = (dst23 / totalDistance.toFloat() * 200 + 20).toInt()
        dst23 = min(dst23, 200)
        var totalDist = dst01 + dst12 + dst23

        var localPoints = arrayListOf<PointF>()
        // Uniform knots 0, 1, 2, 3 (0 written as a literal); t runs from t0 toward t1, which is
        // the pt1-to-pt2 span.
        var t0 = 1f
        var t1 = t0 + 1f
        var t2 = t1 + 1f
        for (idx in 0 until totalDist) {
            val t = t0 + idx * (t1 - t0) / totalDist
            // Barry–Goldman form of Catmull-Rom: p0, p1 and p2 interpolate linearly over the knot
            // intervals [0,1], [1,2] and [2,3].
            val a0 = (t0 - t) / (t0 - 0f)
            val b0 = (t - 0f) / (t0 - 0f)
            val p0x = pt0.x * a0 + pt1.x * b0
            val p0y = pt0.y * a0 + pt1.y * b0
            val p0 = PointF(p0x, p0y)

            val a1 = (t1 - t) / (t1 - t0)
            val b1 = (t - t0) / (t1 - t0)
            val p1x = pt1.x * a1 + pt2.x * b1
            val p1y = pt1.y * a1 + pt2.y * b1
            val p1 = PointF(p1x, p1y)

            val a2 = (t2 - t) / (t2 - t1)
            val b2 = (t - t1) / (t2 - t1)
            val p2x = pt2.x * a2 + pt3.x * b2
            val p2y = pt2.y * a2 + pt3.y * b2
            val p2 = PointF(p2x, p2y)

            // q0 and q1 blend over the wider intervals [0,2] and [1,3]. At t = 1, p0 = p1 = pt1,
            // so q0 = pt1.
            val a3 = (t1 - t) / (t1 - 0f)
            val b3 = (t - 0f) / (t1 - 0f)
            val q0x = p0.x * a3 + p1.x * b3
            val q0y = p0.y * a3 + p1.y * b3
            val q0 = PointF(q0x, q0y)

            val a4 = (t2 - t) / (t2 - t0)
            val b4 = (t - t0) / (t2 - t0)
            val q1x = p1.x * a4 + p2.x * b4
            val q1y = p1.y * a4 + p2.y * b4
            val q1 = PointF(q1x, q1y)

            // The final blend reuses a1 and b1 because it spans the same [t0,t1] interval; at idx
            // 0 this yields exactly pt1.
            val qx = q0.x * a1 + q1.x * b1
            val qy = q0.y * a1 + q1.y * b1
            localPoints.add(PointF(qx, qy))
        }
        points.addAll(localPoints)
        index++
    }

    return points

}

/**
 * Android's RectF.contains(x, y) is half-open, so a point on the right or bottom edge is outside,
 * and an empty rectangle contains nothing.
 */
fun containsPoint(pt: PointF, rect: RectF): Boolean {
    return normalizeRect(rect).contains(pt.x, pt.y)
}

/**
 * True when b lies inside a, shared edges allowed; a zero-width or zero-height a contains nothing.
 */
fun containsRect(a: RectF, b: RectF): Boolean {
    val rc = normalizeRect(a)
    val rc1 = normalizeRect(b)
    return rc.contains(rc1.left, rc1.top, rc1.right, rc1.bottom)
}

fun distance(pt0: PointF, pt1: PointF): Float {
    // Computed in double and returned as float.
    return sqrt((pt1.x.toDouble() - pt0.x).pow(2.0) + (pt1.y.toDouble() - pt0.y).pow(2.0)).toFloat()
}

fun dotProduct(pt1: PointF, pt2: PointF): Float {
    return pt1.x * pt2.x + pt1.y * pt2.y
}

/**
 * Returns the interior point with the greatest perpendicular distance to the line through the
 * first and last points, or null for fewer than three points. On a tie the earlier point is kept.
 * Example: start (0,0), end (10,0), point (5,3) gives |−30| / 10 = 3.
 */
fun farthestPoint(points: ArrayList<PointF>): PointF? {
    if (points.size < 3) return null
    val startPoint = points.first()
    val endPoint = points.last()
    var maxDistance = -1.0f
    var farthestPoint: PointF? = null
    for (i in 1 until points.size - 1) {
        val point = points[i]
        var d = (endPoint.y - startPoint.y) * point.x
        d -= (endPoint.x - startPoint.x) * point.y
        d = endPoint.x * startPoint.y + d - endPoint.y * startPoint.x
        val p = d.absoluteValue / distance(startPoint, endPoint)
        if (p > maxDistance) {
            maxDistance = p
            farthestPoint = point
        }
    }
    return farthestPoint
}

fun angleBetween(pt1: PointF, pt2: PointF): Float {
    // Direction from pt2 to pt1 in degrees, within (-180, 180], e.g. pt1 (0,1), pt2 (0,0) gives
    // 90. With y growing downward, positive angles turn clockwise on screen.
    return Math.toDegrees(atan2((pt1.y - pt2.y).toDouble(), (pt1.x - pt2.x).toDouble())).toFloat()
}

fun midpoint(pt1: PointF, pt2: PointF): PointF {
    return PointF((pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f)
}

// Returns the largest value when all values are negative, otherwise 0.
fun maxOrZero(floatList: ArrayList<Number>): Float {
    // Starting at -99999 means an empty list, or one with every value below it, returns -99999.
    // Examples: [-5,-2] gives -2; [-5,3] gives 0.
    var max = -99999f
    floatList.forEach {
        val curr = it.toFloat()
        if (curr > max) {
            max = curr
        }
    }
    if (max >= 0f) max = 0f
    return max
}

/**
 * Rotates a point by a multiple of 90 within a page sized like centerRect; the rectangle's
 * position is ignored. Example: in a 100x200 rectangle, (10,20) at 90 becomes (180,10). Any other
 * angle returns a copy.
 */
fun rotatePointInRect(point: PointF, centerRect: RectF, rotationAngle: Float): PointF {
    return when (rotationAngle) {
        90f, -270f -> PointF(centerRect.height() - point.y, point.x)
        180f, -180f -> PointF(centerRect.width() - point.x, centerRect.height() - point.y)
        270f, -90f -> PointF(point.y, centerRect.width() - point.x)
        else -> PointF(point.x, point.y)
    }
}

fun angleOf(pt: PointF): Float {
    // Normalizing keeps the direction, so the result matches atan2 of the raw vector, in radians;
    // a zero vector gives 0.
    val vector = normalizeVector(pt)
    return atan2(vector.y, vector.x)
}

/**
 * An empty list yields the inverted rectangle (MAX, MAX, -MAX, -MAX); point widths are ignored.
 */
fun boundsOfPoints(points: ArrayList<StrokePoint>): RectF {
    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    for (i in 0 until points.size) {
        val pt = points[i]
        if (left > pt.x) left = pt.x
        if (right < pt.x) right = pt.x
        if (top > pt.y) top = pt.y
        if (bottom < pt.y) bottom = pt.y
    }
    return RectF(left, top, right, bottom)
}

fun boundsOfPointList(points: List<StrokePoint>): RectF {
    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    for (i in 0 until points.size) {
        val pt = points[i]
        if (left > pt.x) left = pt.x
        if (right < pt.x) right = pt.x
        if (top > pt.y) top = pt.y
        if (bottom < pt.y) bottom = pt.y
    }
    return RectF(left, top, right, bottom)
}

/**
 * Same scan as boundsOfPoints, for PointF lists.
 */
fun boundsOfPointFs(points: List<PointF>): RectF {
    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    for (i in 0 until points.size) {
        val pt = points[i]
        if (left > pt.x) left = pt.x
        if (right < pt.x) right = pt.x
        if (top > pt.y) top = pt.y
        if (bottom < pt.y) bottom = pt.y
    }
    return RectF(left, top, right, bottom)
}

/**
 * Grows each point's box by width on every side and returns their overall bounds, e.g. (0,0) and
 * (10,5) with width 2 give (-2,-3,12,7). An empty list yields the inverted MAX rectangle.
 */
fun expandedSegmentBounds(splitPoints: List<StrokePoint>, width: Float): RectF {

    val horizontalList = arrayListOf<RectF>()
    for (i in splitPoints.indices) {
        val pt0 = splitPoints.getOrNull(i) ?: return RectF()
        val rc0 = boundsOfPoints(arrayListOf(pt0))
        rc0.inset(-width, -width)
        horizontalList.add(rc0)
    }

    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    horizontalList.forEach {
        if (left > it.left) left = it.left
        if (right < it.right) right = it.right
        if (top > it.top) top = it.top
        if (bottom < it.bottom) bottom = it.bottom
    }
    return RectF(left, top, right, bottom)

}

/**
 * Builds one rectangle per consecutive pair, also covering the point before the pair, grown by
 * width on every side. Three points give two rectangles, the second spanning all three; fewer than
 * two give an empty list.
 */
fun segmentRects(width: Float, splitPoints: ArrayList<StrokePoint>): ArrayList<RectF> {

    val horizontalList = arrayListOf<RectF>()
    var pt0 = splitPoints.getOrNull(0) ?: return horizontalList
    var prevPoint: StrokePoint? = null
    for (i in 1 until splitPoints.size) {
        val pt1 = splitPoints.getOrNull(i) ?: return horizontalList

        val rc0 = if (prevPoint != null) {
            boundsOfPoints(arrayListOf(prevPoint, pt0, pt1))
        } else {
            boundsOfPoints(arrayListOf(pt0, pt1))
        }

        rc0.inset(-width, -width)
        horizontalList.add(rc0)

        prevPoint = StrokePoint(pt0.x, pt0.y, pt0.width)
        pt0 = pt1
    }
    return horizontalList

}

fun rotatedBounds(angle: Double, rect: RectF): RectF {
    // The angle arrives in radians but rotatePoint takes degrees, e.g. a 100x50 rectangle at π/2
    // gives a 50x100 box with the same center. A corner falls back to its unrotated position if
    // rotatePoint returns null.
    val rotation = radiansToDegrees(angle).toDouble()
    val center = PointF(rect.centerX(), rect.centerY())
    val pt0 = PointF(rect.left, rect.top)
    val pt1 = PointF(rect.right, rect.top)
    val pt2 = PointF(rect.left, rect.bottom)
    val pt3 = PointF(rect.right, rect.bottom)

    val arr0 = arrayListOf(
        rotatePoint(pt0, center, rotation) ?: pt0,
        rotatePoint(pt1, center, rotation) ?: pt1,
        rotatePoint(pt2, center, rotation) ?: pt2,
        rotatePoint(pt3, center, rotation) ?: pt3,
    )

    return boundsOfPointFs(arr0)

}

/**
 * Keeps the marker's size and moves only its center: the center is rotated within the page, then
 * scaled by width/height. Example: page 100x200 (sc 0.5), center (10,20), rotation 90, makeSquare
 * true gives (180,10), then (90,20).
 */
fun computeMarkerRect(markerRect: RectF, rotation: Float, pageSize: SizeF, makeSquare: Boolean): RectF {
    val rc = RectF(markerRect)

    val pt0 = PointF(rc.centerX(), rc.centerY())
    val width = markerRect.width()
    val height = markerRect.height()

    val pageRc = RectF(0f, 0f, pageSize.width, pageSize.height)
    val pt1 = rotatePointInRect(pt0, pageRc, rotation)
    val sc = pageSize.width / pageSize.height

    val (x, y) = if (makeSquare) {
        if (rotation != 90f && rotation != 270f) {
            pt1.x to pt1.y
        } else {
            pt1.x * sc to pt1.y / sc
        }
    } else {
        pt1.x * sc to pt1.y * sc
    }

    val centerPt = PointF(x, y)
    rc.left = centerPt.x - width / 2f
    rc.top = centerPt.y - height / 2f
    rc.right = centerPt.x + width / 2f
    rc.bottom = centerPt.y + height / 2f

    return rc
}

/**
 * Rotates the path in place about the center of its bounds; the angle is in radians.
 */
fun rotatePath(path: Path, angle: Double) {
    val rc = RectF()
    path.computeBounds(rc, true)
    val transform = Matrix().apply {
        setRotate(radiansToDegrees(angle), rc.centerX(), rc.centerY())
    }
    path.transform(transform)
}

/**
 * Positive degrees turn clockwise on screen in y-down coordinates, e.g. (10,0) about (0,0) by 90
 * gives (0,10). An exception returns null.
 */
fun rotatePoint(pt: PointF, centerPoint: PointF, degrees: Double): PointF? {
    val dst0 = floatArrayOf(pt.x, pt.y)
    try {
        val matrix = Matrix().apply {
            setRotate(degrees.toFloat(), centerPoint.x, centerPoint.y)
        }
        matrix.mapPoints(dst0)
        return PointF(dst0[0], dst0[1])
    } catch (e: Exception) {
    }
    return null
}

fun intersectsRect(a: RectF, b: RectF): Boolean {
    // RectF.intersects is strict, so rectangles that only touch along an edge do not intersect.
    return RectF.intersects(normalizeRect(a), normalizeRect(b))
}

fun overlapsVertically(selfRect: RectF, containRect: RectF): Boolean {
    val rc = normalizeRect(selfRect)
    val rc1 = normalizeRect(containRect)
    // True when the vertical ranges share any value, edges included, e.g. [0,10] and [10,20]
    // overlap.
    return rc.top >= rc1.top && rc.top <= rc1.bottom || rc.bottom >= rc1.top && rc.top <= rc1.bottom || rc1.bottom >= rc.top && rc1.top <= rc.bottom
}

fun overlapsHorizontally(selfRect: RectF, containRect: RectF): Boolean {
    val rc = normalizeRect(selfRect)
    val rc1 = normalizeRect(containRect)
    // Horizontal counterpart of overlapsVertically, also inclusive of shared edges.
    return rc.left >= rc1.left && rc.left <= rc1.right || rc.right >= rc1.left && rc.left <= rc1.right || rc1.right >= rc.left && rc1.left <= rc.right
}

fun pointsIntersectRect(drawingRect: RectF, points: List<StrokePoint>): Boolean {
    var left = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    var maxWidth = 0.0f
    for (i in 0 until points.size) {
        val pt = points[i]
        if (left > pt.x) left = pt.x
        if (right < pt.x) right = pt.x
        if (top > pt.y) top = pt.y
        if (bottom < pt.y) bottom = pt.y
        if (maxWidth < pt.width) maxWidth = pt.width
    }
    // Pads the points' bounds by half the largest width, e.g. (0,0) and (10,0) at width 4 give
    // (-2,-2,12,2). An empty list leaves an inverted box that intersects nothing.
    val rc1 = RectF(left - maxWidth / 2f, top - maxWidth / 2f, right + maxWidth / 2f, bottom + maxWidth / 2f)
    return RectF.intersects(rc1, drawingRect)
}
