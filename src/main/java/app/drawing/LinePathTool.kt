/*
 * Turns pointer input into a stroke outline built from narrow upright rectangles around the
 * sampled points or, while drawing is locked, into a straight two-point line. Pointer-down resets
 * the points and starts path with one rectangle. Each later free-drawing sample makes updatePath
 * append a closed outline joining the newest rectangles: straight for the first pair, and curved
 * from the third point on where possible. In locked mode snapFirstPoint shifts the first point
 * once, index 1 holds the end point, and buildLinePath renders the line. The draw methods either
 * pass saved shapes to drawFreeStroke or replay their points through the same pointer handlers, so
 * path, snapped and strokeScale are shared between input and rendering.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.Cap
import android.graphics.Paint.Join
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import androidx.appcompat.app.u_2
import annotation.Shape
import app.control.ViewMetrics
import app.drawing2.StrokePoint
import geometry.GeometryUtils
import app.input.StrokeSampler
import app.drawing.model.FigureType
import app.settings.ConfigManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class LinePathTool : BaseShape() {
    /**
     * Accumulates every outline piece appended by updatePath. Pointer-down in free mode and commit
     * replace it with an empty Path, and buildPath hands out copies of it.
     */
    var path: Path? = null
    /**
     * Divides the standard width in snapFirstPoint and drawPreview. It starts at 0, which makes
     * that width infinite, so snapFirstPoint takes its first band and drawPreview its last. With a
     * zero pen width the result is NaN, so both methods take their else branch.
     */
    var scale = 0f
    /**
     * Set once snapFirstPoint has shifted the first point, so later calls leave it alone; only
     * onPointerDown clears it.
     */
    var snapped = false

    override fun onPointerDown(pressure: Float, point: PointF) {
        // Each press starts a new stroke: old points are dropped and the first-point snap is
        // re-armed.
        clearPoints()
        snapped = false

        // In locked mode the start points come from addStartPoints and no outline is created, so
        // path keeps whatever it held before.
        if (isDrawingLocked()) {
            addStartPoints(point)
            return
        }

        pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
        path = Path()
        // Seeds the outline with one rectangle around the press point, so a tap without moves
        // still leaves a mark at the first width.
        val segments = rectSegments(pathInfo.firstWidth, PointF(point.x, point.y))
        path?.addPath(segmentsToPath(segments as ArrayList<PathSegment>))
    }

    override fun onPointerMove(pressure: Float, point: PointF) {
        // Once a locked line has two points, moves only update its end point. Otherwise each
        // sample is appended and joined using the latest point itself as the end (isCurved =
        // true).
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            updateEndPoint(point)
        } else {
            pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
            updatePath(true)
        }
    }

    override fun onPointerUp(pressure: Float, point: PointF, startPoint: PointF?) {
        val firstPoint = pathInfo.points.firstOrNull()
        // A release exactly on the first point's coordinates changes nothing, so a tap keeps the
        // single rectangle from onPointerDown.
        if (firstPoint != null && firstPoint.x == point.x && firstPoint.y == point.y) return

        // In locked mode with at least two points, the start is snapped first. Index 1 is then
        // overwritten with the release point, aligned to an axis when the viewer setting asks for
        // it and a start point exists.
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            snapFirstPoint(point)
            val start = pathInfo.points.getOrNull(0)

            if (ConfigManager.viewerSettings.isSnapToAxis && start != null) {
                val startPt = PointF(start.x, start.y)
                val endPt = PointF(point.x, point.y)
                // Only endPt is read back after this call, so any axis alignment has to arrive
                // through that PointF.
                snapPointsToAxis(startPt, endPt)
                pathInfo.points[1] = StrokePoint(endPt.x, endPt.y, strokeScale)
            } else {
                pathInfo.points[1] = StrokePoint(point.x, point.y, strokeScale)
            }
        } else {
            // In free drawing the release point is appended, but the piece is joined using
            // midpoint(previous, release) as its end instead of the release point.
            pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
            updatePath(false)
        }
    }

    /**
     * Shifts the first point horizontally, once per stroke, by a share of a width-dependent
     * rectangle, in the direction of the x component from the start towards point.
     */
    fun snapFirstPoint(point: PointF) {
        val start = pathInfo.points.firstOrNull() ?: return
        if (snapped) return

        val dx = point.x - start.x
        val dy = point.y - start.y
        val startPointF = start.toPointF()
        val shiftX = startPointF.x - point.x
        val shiftY = startPointF.y - point.y
        val angle = Math.toDegrees(atan2(shiftY.toDouble(), shiftX.toDouble())).toFloat()
        val dist = sqrt((dx * dx + dy * dy).toDouble())

        // A point on top of the start gives no direction, so nothing moves and snapped stays
        // false, letting a later call try again.
        if (dist == 0.0) return

        // The shift factor is the cosine of the start-to-point direction, from -1 to 1, or 0 when
        // StrokeSampler reports no active stroke. With 0 the point stays put, but snapped still
        // becomes true.
        val direction = when {
            !StrokeSampler.isStrokeActive -> 0.0
            else -> (dx / dist)
        }

        abs(180 - abs(angle))

        val x = start.x
        val y = start.y
        val strokeWidth = pathInfo.firstWidth

        // snapSize is the stroke width minus a square-root term. The standard-width bands change
        // the coefficients only when u_2.b exceeds 1.5. Example for width 16 in the plain case: 16
        // - sqrt(16) = 12.
        val snapSize: Float = if (u_2.b > 1.5) {
            val currentWidth = ViewMetrics.markerHalfWidth
            val standardWidth = (pathInfo.penWidth * 768.0f) / ViewMetrics.density / scale

            when {
                standardWidth > 30f -> ((strokeWidth * 0.97) - sqrt(strokeWidth * 1.1)).toFloat()
                standardWidth > 25f -> ((strokeWidth * 0.98) - sqrt(strokeWidth * 1.25)).toFloat()
                standardWidth > 20f -> ((strokeWidth * 0.98) - sqrt(strokeWidth * 1.15)).toFloat()
                else                -> (strokeWidth - sqrt(strokeWidth.toDouble())).toFloat()
            }
        } else {
            (strokeWidth - sqrt(strokeWidth.toDouble())).toFloat()
        }

        // rectAround makes a rectangle 0.35 times as wide as its size, so the shift is 0.35 *
        // snapSize * factor. Example: snapSize 12, point 30 right and 40 below the start: the
        // factor is 0.6 and the offset is 4.2 * 0.6 = 2.52, so x grows by 2.52 while y and width
        // stay.
        val offset = rectAround(x, y, snapSize).width() * direction
        pathInfo.points[0] = StrokePoint(start.x + offset.toFloat(), start.y, start.width)
        snapped = true
    }

    /**
     * Converts path segments into a Path.
     */
    fun segmentsToPath(segments: ArrayList<PathSegment>): Path = Path().apply {
        // Move, LineTo and BezierTo map onto moveTo, lineTo and quadTo. A BezierTo without
        // control2 becomes a straight line, and any other segment type is skipped.
        for (segment in segments) {
            when (segment.segmentType) {
                SegmentType.Move     -> moveTo(segment.targetPoint.x, segment.targetPoint.y)
                SegmentType.LineTo   -> lineTo(segment.targetPoint.x, segment.targetPoint.y)
                SegmentType.BezierTo -> {
                    val ctrl2 = segment.control2
                    if (ctrl2 != null) {
                        quadTo(ctrl2.x, ctrl2.y, segment.targetPoint.x, segment.targetPoint.y)
                    } else {
                        lineTo(segment.targetPoint.x, segment.targetPoint.y)
                    }
                }
                else -> {}
            }
        }
        // close() joins the last contour back to its Move point, which is why the curvedSegments
        // lists that stop short of the start still form closed outlines.
        close()
    }

    /**
     * Creates a rectangular shape around a point.
     */
    fun rectSegments(width: Float, pt: PointF): List<PathSegment> {
        // The outline runs top-left, top-right, bottom-right, bottom-left and back, giving one
        // closed rectangle.
        val rect = rectAround(pt.x, pt.y, width)
        val segments = ArrayList<PathSegment>()
        segments.add(PathSegment(SegmentType.Move, null, PointF(rect.left, rect.top), null))
        segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.top), null))
        segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.bottom), null))
        segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.bottom), null))
        segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.top), null))
        return segments
    }

    /**
     * Connects two rectangular paths.
     */
    fun connectingSegments(width: Float, start: PointF, end: PointF): ArrayList<PathSegment> {
        val segments = arrayListOf<PathSegment>()

        // Outlines the region swept when the start rectangle moves to the end rectangle. The outer
        // corners of both rectangles are joined, so the polygon covers both rectangles and the
        // band between them.
        val dx = end.x - start.x
        val dy = end.y - start.y

        val startRect = rectAround(start.x, start.y, width)
        val endRect = rectAround(end.x, end.y, width)

        when {
            // Purely vertical or horizontal moves use the box that unions both rectangles, and the
            // two branches are identical. Example: width 20, start (0,0), end (0,50) gives the box
            // -3.5..3.5 by -10..60.
            dx == 0f -> {
                val rect = RectF(startRect).apply {
                    union(endRect.left, endRect.top)
                    union(endRect.right, endRect.bottom)
                }
                segments.add(PathSegment(SegmentType.Move, null, PointF(rect.left, rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.top), null))
            }
            dy == 0f -> {
                val rect = RectF(startRect).apply {
                    union(endRect.left, endRect.top)
                    union(endRect.right, endRect.bottom)
                }
                segments.add(PathSegment(SegmentType.Move, null, PointF(rect.left, rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.top), null))
            }
            // Example for dx > 0 and dy > 0 with width 20, start (0,0), end (50,30): (-3.5,-10),
            // (3.5,-10), (53.5,20), (53.5,40), (46.5,40), (-3.5,10), then back to (-3.5,-10).
            dx > 0f -> {
                if (dy > 0f) {
                    segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.top), null))
                } else {
                    segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.top), null))
                }
            }
            else -> {
                // Here dx < 0, and the same hull rule applies with the corners mirrored.
                if (dy > 0f) {
                    segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.top), null))
                } else {
                    segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.right, startRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.bottom), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.top), null))
                    segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.top), null))
                }
            }
        }

        return segments
    }

    /**
     * Creates a curved outline between three rectangular points.
     */
    fun curvedSegments(
        start: PointF,
        middle: PointF,
        end: PointF,
        width: Float
    ): List<PathSegment> {
        val segments = ArrayList<PathSegment>()
        val dx = end.x - start.x
        val dy = end.y - start.y
        val deltaX0 = middle.x - start.x
        val deltaX1 = end.x - middle.x

        // The x step from start to middle and the step from middle to end must keep the same sign,
        // or be equal, which includes both being zero. A reversal, or one zero step with a
        // non-zero other, falls back to the straight connection from start to end.
        val sameDirection = (deltaX0 == deltaX1) ||
                (deltaX0 > 0 && deltaX1 > 0) ||
                (deltaX0 < 0 && deltaX1 < 0)
        if (!sameDirection) return connectingSegments(width, start, end)

        val startRect = rectAround(start.x, start.y, width)
        val endRect = rectAround(end.x, end.y, width)
        // Each BezierTo passes the matching corner of the middle rectangle as its last argument,
        // and segmentsToPath uses that as the quadTo control point, so both long edges bow towards
        // the middle sample.
        val midRect = rectAround(middle.x, middle.y, width)

        // check all directions
        when {
            // The quadrant of end relative to start picks which corners form the two curved sides.
            // Screen y grows downward, so dy > 0 means below.
            dx == 0f || dy == 0f -> {
                // vertical or horizontal
                return connectingSegments(width, start, end)
            }
            dx > 0 && dy > 0 -> {
                // right bottom
                segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.top), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(startRect.right, startRect.top), PointF(endRect.right, endRect.top), PointF(midRect.right, midRect.top)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.bottom), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(endRect.left, endRect.bottom), PointF(startRect.left, startRect.bottom), PointF(midRect.left, midRect.bottom)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.top), null))
            }
            dx > 0 -> {
                // right top
                segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(startRect.left, startRect.top), PointF(endRect.left, endRect.top), PointF(midRect.left, midRect.top)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.bottom), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(endRect.right, endRect.bottom), PointF(startRect.right, startRect.bottom), PointF(midRect.right, midRect.bottom)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.top), null))
            }
            // In the two left-hand cases the list ends on a BezierTo at a start-rectangle corner
            // and relies on close() in segmentsToPath to finish the outline.
            dy > 0 -> {
                // left bottom
                segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.left, startRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.bottom), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(startRect.right, startRect.bottom), PointF(endRect.right, endRect.bottom), PointF(midRect.right, midRect.bottom)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.top), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(endRect.left, endRect.top), PointF(startRect.left, startRect.top), PointF(midRect.left, midRect.top)))
            }
            else -> {
                // left top
                segments.add(PathSegment(SegmentType.Move, null, PointF(startRect.right, startRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.right, startRect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(startRect.left, startRect.bottom), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(startRect.left, startRect.bottom), PointF(endRect.left, endRect.bottom), PointF(midRect.left, midRect.bottom)))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.left, endRect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(endRect.right, endRect.top), null))
                segments.add(PathSegment(SegmentType.BezierTo, PointF(endRect.right, endRect.top), PointF(startRect.right, startRect.top), PointF(midRect.right, midRect.top)))
            }
        }

        return segments
    }

    /**
     * Creates a rect around a center.
     */
    fun rectAround(x: Float, y: Float, rectWidth: Float): RectF {
        // The rectangle is rectWidth tall but only 0.35 * rectWidth wide. Example: x 100, y 50,
        // width 20 gives left 96.5, top 40, right 103.5, bottom 60.
        val halfSize = rectWidth / 2f
        val extra = halfSize * 0.35f
        return RectF(x - extra, y - halfSize, x + extra, y + halfSize)
    }

    /**
     * Appends the outline between the newest samples to path. With isCurved the latest point is
     * the end; otherwise midpoint(previous, latest) is.
     */
    fun updatePath(isCurved: Boolean) {
        val size = pathInfo.points.size
        // Fewer than two points leave nothing to join.
        if (size < 2) return

        val indexLast = pathInfo.points.lastIndex
        val indexLast1 = max(0, indexLast - 1)

        val pNowPt = pathInfo.points.getOrNull(indexLast)?.toPointF() ?: return
        val pPrevPt = pathInfo.points.getOrNull(indexLast1)?.toPointF() ?: return

        val pNow: PointF
        val pPrev: PointF

        if (isCurved) {
            pNow = pNowPt
            pPrev = pPrevPt
        } else {
            pPrev = pPrevPt
            pNow = midpoint(pPrevPt, pNowPt)
        }

        // With exactly two points there is no older sample, so a straight connection is used. From
        // the third point on, the curve starts at midpoint(older, previous), bends at previous and
        // ends at the chosen end. Each call adds to path without removing earlier pieces, so the
        // pieces overlap.
        if (size == 2) {
            path?.addPath(segmentsToPath(connectingSegments(pathInfo.firstWidth, pPrev, pNow))) ?: return
        } else {
            val indexLast2 = max(0, indexLast - 2)
            val pOldPt = pathInfo.points.getOrNull(indexLast2)?.toPointF() ?: return
            val segments = curvedSegments(midpoint(pOldPt, pPrev), pPrev, pNow, pathInfo.firstWidth)
            path?.addPath(segmentsToPath(segments as ArrayList<PathSegment>)) ?: return
        }
    }

    /**
     * Drops the accumulated outline so the next stroke's pieces are not added onto it.
     */
    override fun commit() {
        path = Path()
    }

    override fun buildPath(): Path {
        // Locked and line shapes are rebuilt from their points by buildLinePath. Otherwise callers
        // get a copy of path, so changing the result leaves the accumulated outline intact.
        return if (isDrawingLocked() || pathInfo.isLine) {
            buildLinePath()
        } else if (path == null) {
            Path()
        } else {
            Path().apply { addPath(this@LinePathTool.path!!) }
        }
    }

    override fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) {
        drawWithLayer(pathInfo, canvas, pathInfo.strokeColor)
    }

    override fun drawWithLayer(pathInfo: Shape, canvas: Canvas, drawColor: Int) {
        // A new Paint is created per call, and drawWithPaint sets its style, color, width, cap and
        // join itself.
        val paint = Paint()
        drawWithPaint(pathInfo, canvas, paint, drawColor)
    }

    /**
     * The pathInfo parameter shadows the property. The paint settings and the branch choice read
     * the parameter, while the pointer handlers called below read and write the tool's own
     * pathInfo property.
     */
    override fun drawWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, drawColor: Int) {
        paint.isAntiAlias = true
        paint.strokeJoin = Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = drawColor
        paint.strokeWidth = pathInfo.firstWidth
        // strokeScale is shared with the pointer handlers, which use it as the width of every
        // StrokePoint they create, so replayed points take the shape's first width.
        strokeScale = pathInfo.firstWidth
        // Two-point shapes get square ends; all others get round ends.
        paint.strokeCap = if (pathInfo.points.size == 2) Cap.SQUARE else Cap.ROUND

        val bounds = GeometryUtils.boundsOfPointList(pathInfo.points)

        // Figures, and any two-point shape, are drawn by drawFreeStroke under a rotation about the
        // centre of the point bounds. rotate is in radians and is converted to degrees first.
        if ((!pathInfo.isNoneFigure) || pathInfo.points.size == 2) {
            canvas.save()
            canvas.rotate(GeometryUtils.radiansToDegrees(pathInfo.rotate), bounds.centerX(), bounds.centerY())
            drawFreeStroke(pathInfo, canvas, paint)
            canvas.restore()
        } else {
            // Otherwise the stored points are replayed: the first through onPointerDown, the
            // middle ones through onPointerUp and the last through onPointerMove, which then draws
            // the preview. With a single point only onPointerDown runs, because index 0 is matched
            // first, and nothing is drawn.
            val lastIndex = pathInfo.points.size - 1
            for ((index, point) in pathInfo.points.withIndex()) {
                val pointF = PointF(point.x, point.y)
                when (index) {
                    0 -> onPointerDown(1f, pointF)
                    lastIndex -> {
                        onPointerMove(1f, pointF)
                        if (pathInfo.rotate != 0.0) {
                            canvas.save()
                            // Same rotation as above, converted from radians with / PI * 180.
                            canvas.rotate(
                                (pathInfo.rotate / PI * 180f).toFloat(),
                                bounds.centerX(),
                                bounds.centerY()
                            )
                            drawPreview(canvas, paint)
                            canvas.restore()
                        } else {
                            drawPreview(canvas, paint)
                        }
                    }
                    else -> onPointerUp(1f, pointF, null)
                }
            }
        }
    }

    /**
     * Mirrors drawWithPaint, but rotate goes to canvas.rotate unconverted, as degrees. The figure
     * branch also rotates about the centre of selectionRect instead of the point bounds.
     */
    override fun drawSelection(pathInfo: Shape, canvas: Canvas, paint: Paint, drawColor: Int, rotate: Double, selectionRect: RectF) {
        paint.isAntiAlias = true
        paint.strokeJoin = Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = drawColor
        paint.strokeWidth = pathInfo.firstWidth
        strokeScale = pathInfo.firstWidth
        paint.strokeCap = if (pathInfo.points.size == 2) Cap.SQUARE else Cap.ROUND


        if ((!pathInfo.isNoneFigure) || pathInfo.points.size == 2) {
            canvas.save()
            canvas.rotate(rotate.toFloat(), selectionRect.centerX(), selectionRect.centerY())
            drawFreeStroke(pathInfo, canvas, paint)
            canvas.restore()

        } else {

            val lastIndex = pathInfo.points.size - 1
            for ((index, point) in pathInfo.points.withIndex()) {
                val pointF = PointF(point.x, point.y)
                when (index) {
                    0 -> onPointerDown(1f, pointF)
                    lastIndex -> {
                        onPointerMove(1f, pointF)
                        if (rotate != 0.0) {
                            // The replay branch rotates about the centre of the point bounds,
                            // computed only when a rotation is needed.
                            val bounds = GeometryUtils.boundsOfPointList(pathInfo.points)
                            canvas.save()
                            canvas.rotate(rotate.toFloat(), bounds.centerX(), bounds.centerY())
                            drawPreview(canvas, paint)
                            canvas.restore()
                        } else {
                            drawPreview(canvas, paint)
                        }
                    }
                    else -> onPointerUp(1f, pointF, null)
                }
            }
        }
    }

    override fun drawPreview(canvas: Canvas, paint: Paint) {
        // Saves the four paint properties it changes and restores them at the end, so the caller's
        // paint comes back unchanged.
        val strokeCap = paint.strokeCap
        val strokeJoin = paint.strokeJoin
        val strokeWidth = paint.strokeWidth
        val style = paint.style

        // In locked mode, a line shorter than a share of the start width collapses onto its start
        // before drawing.
        if (isDrawingLocked()) {
            if (pathInfo.points.size >= 2) {
                val ptStart = pathInfo.points.firstOrNull()
                val ptLast = pathInfo.points.lastOrNull()
                if (ptStart != null && ptLast != null) {
                    val halfWidth = ViewMetrics.markerHalfWidth
                    // Smaller standard widths allow a larger share. Example: start width 40 and
                    // standardWidth 15 give a limit of 0.15 * 40 = 6, so a length of 5 collapses
                    // the line and 7 keeps it.
                    val standardWidth = (pathInfo.penWidth * 768.0f) / ViewMetrics.density / scale
                    val pStart = ptStart.toPointF()
                    val pLast = ptLast.toPointF()
                    val dx = pLast.x.toDouble() - pStart.x
                    val distance = abs(sqrt((pLast.y.toDouble() - pStart.y).pow(2.0) + dx.pow(2.0)).toFloat())
                    val threshold = when {
                        standardWidth < 10f -> distance < ptStart.width * 0.2
                        standardWidth < 20f -> distance < ptStart.width * 0.15
                        standardWidth < 30f -> distance < ptStart.width * 0.10
                        else                -> distance < ptStart.width * 0.09
                    }
                    if (threshold) {
                        // Only index 1 is replaced, which is the end point of a locked two-point
                        // line.
                        pathInfo.points[1] = ptStart
                    }
                }
            }

            if (pathInfo.points.lastOrNull() != null) {
                // snapFirstPoint does nothing once snapped is set, so repeated previews shift the
                // start only once per stroke.
                snapFirstPoint(pathInfo.points.lastOrNull()?.toPointF()!!)
            }
            val linePath = buildLinePath()
            // Locked lines are stroked with square ends at the caller's width.
            paint.strokeCap = Cap.SQUARE
            paint.strokeJoin = Join.ROUND
            paint.style = Paint.Style.STROKE
            canvas.drawPath(linePath, paint)
        } else {
            // For free strokes the base preview gets round ends, zero width and a fill style
            // instead of a stroke.
            paint.strokeCap = Cap.ROUND
            paint.strokeJoin = Join.ROUND
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
            super.drawPreview(canvas, paint)
        }

        paint.strokeCap = strokeCap
        paint.strokeJoin = strokeJoin
        paint.strokeWidth = strokeWidth
        paint.style = style
    }

    override fun getPathInfo(): Shape {
        // While drawing is locked, the shape is tagged as a line figure before it is returned, so
        // callers see the locked stroke as a line.
        if (isDrawingLocked()) pathInfo.figure = FigureType.line.value
        return pathInfo
    }
}
