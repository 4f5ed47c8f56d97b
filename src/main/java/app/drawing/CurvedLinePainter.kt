/*
 * Builds and draws a filled band along a stroke's points, with a translucent outline halo around
 * it. When drawing is unlocked, each pointer event adds a StrokePoint to pathInfo.points and a
 * closed polygon to the shared `path`: a start rectangle, then pieces joining the midpoints of
 * consecutive points, curved around the point between them. When drawing is locked, or a stored
 * shape has two points, the band is instead one rectangle between the first and last points.
 * Stored shapes are rebuilt by replaying their points through the same pointer handlers, which is
 * why onPointerDown must run first: it clears the points and creates a fresh `path`.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.appcompat.app.u_2
import annotation.Shape
import annotation.ShapeInformation
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing2.StrokePoint
import app.control.ViewMetrics as ScreenMetrics
import geometry.GeometryUtils
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Each instance holds the state of one stroke being built: `path`, `endpointsAdjusted`, and the
 * inherited pathInfo and strokeScale. Replaying a stored shape through drawPathInfoWithPaint or
 * buildDenormalizedPath overwrites that state.
 */
class CurvedLinePainter : DrawingObject() {
    /**
     * Union of every closed piece added so far. It is null until an unlocked onPointerDown, and
     * commit resets it to an empty Path. The `path?.addPath` calls skip silently while it is null.
     */
    var path: Path? = null

    /**
     * Set by drawPreview once it has moved the first point onto an edge of its start rectangle.
     * onPointerDown clears it, so each stroke's start is moved once rather than on every preview
     * frame.
     */
    var endpointsAdjusted = false

    override fun hasPathPoints(): Boolean {
        return this.pathInfo.points.isNotEmpty()
    }

    override fun canUseLowLatency(): Boolean {
        return false
    }

    /**
     * Starts a stroke. Both branches begin from an empty point list and an unadjusted start.
     */
    override fun onPointerDown(pressure: Float, point: PointF) {
        clearPoints()
        endpointsAdjusted = false

        if (isDrawingLocked()) {
            addStartPoints(point)
        } else {
            // The first point's width is taken from the current strokeScale. drawPathInfoWithPaint
            // and buildDenormalizedPath set strokeScale before replaying, so replayed points carry
            // the stored width.
            val positionF = StrokePoint(point.x, point.y, strokeScale)
            pathInfo.points.add(positionF)
            pathInfo.mode = PenType.masking.value
            path = Path()
            Path()
            val start = PointF(point.x, point.y)
            // The start cap is the narrow rectangle around the first point, added as its own
            // closed piece. A tap that never moves therefore still leaves a visible mark.
            val rect = createRectAround(start.x, start.y, pathInfo.firstWidth)
            val segments = ArrayList<PathSegment>()
            segments.add(PathSegment(SegmentType.Move, null, PointF(rect.left, rect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.right, rect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(rect.left, rect.top), null))
            path?.addPath(toPath(segments))
        }
    }

    /**
     * While locked with at least two points, the move goes to refreshEndPoint and no point is
     * appended. Otherwise, every move appends a point and one new closed piece via
     * updateLastSegment.
     */
    override fun onPointerMove(pressure: Float, point: PointF) {
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            refreshEndPoint(point)
        } else {
            val positionF = StrokePoint(point.x, point.y, strokeScale)
            pathInfo.points.add(positionF)
            updateLastSegment()
        }
    }

    override fun onPointerUp(pressure: Float, point: PointF, position3D: PointF?) {
        val start = pathInfo.points.firstOrNull()
        // A lift at exactly the first point's coordinates adds nothing, so a tap keeps only the
        // start cap. During replay, any middle point equal to the first point is skipped the same
        // way.
        if (start != null && start.x == point.x && start.y == point.y) {
            return
        }
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            refreshEndPoint(point)
        } else {
            val positionF = StrokePoint(point.x, point.y, strokeScale)
            pathInfo.points.add(positionF)
            updateLastSegment()
        }
    }

    /**
     * Uses a new Paint, so the caller's paint is not changed.
     */
    fun drawPathInfo(pathInfo: ShapeInformation, canvas: Canvas, color: Int) {
        drawPathInfoWithPaint(pathInfo, canvas, Paint(), color)
    }

    fun drawPathInfoWithPaint(pathInfo: ShapeInformation, canvas: Canvas, paint: Paint, color: Int) {
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = color
        // The paint's stroke width and strokeScale both come from the shape's first endpoint
        // width. The replayed points below take their width from strokeScale.
        paint.strokeWidth = pathInfo.getFirstEndpointWidth()

        strokeScale = pathInfo.getFirstEndpointWidth()
        val cur = 0
        val end = pathInfo.points.size - 1
        val allow2Points = pathInfo.points.size == 2
        // Exactly two points draw with square caps, and any other count with round caps.
        // drawMaskedPath later sets round caps, and drawSegment restores this choice afterwards.
        paint.strokeCap = if (allow2Points) Paint.Cap.SQUARE else Paint.Cap.ROUND

        // Shapes that are not isNone, or that have exactly two points, are drawn straight from
        // their stored points. Any other shape is replayed point by point to rebuild `path`.
        if (!pathInfo.isNone() || allow2Points) {
            drawSegment(pathInfo, canvas, paint)
        } else {
            // Replay order: index 0 goes to onPointerDown, the last index to onPointerMove
            // followed by drawing, and each index between to onPointerUp. For four points that is
            // down, up, up, then move and draw. With one point, index 0 is also the last, so down
            // is followed directly by drawing. With no points nothing is drawn.
            for ((curr, it) in pathInfo.points.withIndex()) {
                val pos = PointF(it.x, it.y)
                if (curr == cur) {
                    onPointerDown(1.0f, pos)
                    if (curr == end) drawSegment(pathInfo, canvas, paint)
                } else if (curr == end) {
                    onPointerMove(1.0f, pos)
                    drawSegment(pathInfo, canvas, paint)
                } else {
                    onPointerUp(1.0f, pos, null)
                }
            }
        }
    }

    /**
     * drawMaskedPath overwrites cap, join, width and style. These four are saved here and restored
     * after drawing, so the caller's paint keeps its settings.
     */
    fun drawSegment(pathInfo: ShapeInformation, canvas: Canvas, paint: Paint) {
        val capTemp = paint.strokeCap
        val styleTemp = paint.strokeJoin
        val paintTemp = paint.strokeWidth
        val styleTemp2 = paint.style
        val path: Path
        if (pathInfo.hasTwoPoints()) {
            // snapEndpoint may collapse the second stored point onto the first, changing
            // pathInfo.points itself, before the bar is built from indices 0 and 1.
            snapEndpoint(pathInfo.points, pathInfo.hasTwoPoints())
            val start = PointF(pathInfo.points[0].x, pathInfo.points[0].y)
            val end = PointF(pathInfo.points[1].x, pathInfo.points[1].y)

            // createArrowHead returns null when a corner rotation fails. An empty Path is then
            // drawn, which leaves only nothing to fill or outline.
            path = createArrowHead(
                pathInfo.getFirstEndpointWidth(),
                PointF(start.x, start.y),
                PointF(end.x, end.y)
            ) ?: Path()
        } else {
            path = buildPath()
        }

        // `mirrored` is passed as useStrokeStyle. Mirrored shapes are drawn as a thin translucent
        // stroke plus halo; all others are filled first.
        drawMaskedPath(
            canvas,
            pathInfo,
            path,
            paint,
            pathInfo.getFirstEndpointWidth(),
            pathInfo.mirrored,
            u_2.b
        )
        paint.strokeCap = capTemp
        paint.strokeJoin = styleTemp
        paint.strokeWidth = paintTemp
        paint.style = styleTemp2
    }

    /**
     * Returns the shape's path without drawing it. The test here differs from
     * drawPathInfoWithPaint: only isNone shapes with other than two points are replayed, and every
     * other shape becomes a bar. The bar branch reads points[0] and points[1], so it needs at
     * least two points.
     */
    fun buildDenormalizedPath(denormalizedPathInfo: ShapeInformation): Path {
        strokeScale = denormalizedPathInfo.getFirstEndpointWidth()
        if (denormalizedPathInfo.isNone() && !denormalizedPathInfo.hasTwoPoints()) {
            val end = denormalizedPathInfo.points.size - 1
            denormalizedPathInfo.points.forEachIndexed { curr, position ->
                val positionF = PointF(position.x, position.y)
                if (curr == 0) {
                    onPointerDown(1.0f, positionF)
                } else if (curr == end) {
                    onPointerMove(1.0f, positionF)
                } else {
                    onPointerUp(1.0f, positionF, null)
                }
            }
            // After replay, buildPath either copies the rebuilt `path` or, when locked or isLine,
            // builds the line path.
            return buildPath()
        } else {
            strokeScale = denormalizedPathInfo.getFirstEndpointWidth()
            snapEndpoint(denormalizedPathInfo.points, denormalizedPathInfo.hasTwoPoints())
            val start = PointF(denormalizedPathInfo.points[0].x, denormalizedPathInfo.points[0].y)
            val end = PointF(denormalizedPathInfo.points[1].x, denormalizedPathInfo.points[1].y)
            return createArrowHead(
                denormalizedPathInfo.getFirstEndpointWidth(),
                PointF(start.x, start.y),
                PointF(end.x, end.y)
            ) ?: buildPath()
        }
    }

    /**
     * Converts segments to one closed Path. BezierTo becomes a quadratic curve whose control point
     * is control2; control1 is not read. A BezierTo without control2 falls back to a straight
     * line.
     */
    fun toPath(segments: ArrayList<PathSegment>): Path {
        val path = Path()
        for (seg in segments) {
            when (seg.segmentType) {
                SegmentType.Move -> path.moveTo(seg.targetPoint.x, seg.targetPoint.y)
                SegmentType.LineTo -> path.lineTo(seg.targetPoint.x, seg.targetPoint.y)
                SegmentType.BezierTo -> {
                    val c2 = seg.control2
                    if (c2 != null) {
                        path.quadTo(c2.x, c2.y, seg.targetPoint.x, seg.targetPoint.y)
                    } else {
                        path.lineTo(seg.targetPoint.x, seg.targetPoint.y)
                    }
                }
            }
        }
        // Closing makes every segment list, including those that stop short of their start point,
        // a filled polygon.
        path.close()
        return path
    }

    /**
     * Drops the accumulated pieces so the next stroke starts from an empty path. The points are
     * not touched here.
     */
    override fun commit() {
        path = Path()
    }

    /**
     * Returns the outline of the hull of the two narrow rectangles around p1 and p2. Example with
     * width 20, p1=(0,0) and p2=(10,10): the rectangles are (-3.5,-10,3.5,10) and (6.5,0,13.5,20).
     * Since vx>0 and vy>0, the outline runs (-3.5,-10), (3.5,-10), (13.5,0), (13.5,20), (6.5,20),
     * (-3.5,10) and back.
     */
    fun buildConnectingRects(
        lineWidth: Float,
        p1: PointF,
        p2: PointF
    ): ArrayList<PathSegment> {
        val segments = ArrayList<PathSegment>()

        val vx = p2.x - p1.x
        val vy = p2.y - p1.y

        val part1Rect: RectF = createRectAround(p1.x, p1.y, lineWidth)
        val part2Rect: RectF = createRectAround(p2.x, p2.y, lineWidth)

        // Exact float comparisons. Only a move that is exactly vertical or exactly horizontal
        // takes the single bounding rectangle path.
        if (vx == 0f) {
            // purely vertical segment — make one tall rectangle
            val combinedRect = RectF(part1Rect)
            // Adding both corners of the second rectangle grows the first rectangle to cover both.
            combinedRect.union(part2Rect.left, part2Rect.top)
            combinedRect.union(part2Rect.right, part2Rect.bottom)

            segments.add(PathSegment(SegmentType.Move, null, PointF(combinedRect.left, combinedRect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.right, combinedRect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.right, combinedRect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.left, combinedRect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.left, combinedRect.top), null))
        } else if (vy == 0f) {
            // purely horizontal segment — make one wide rectangle
            val combinedRect = RectF(part1Rect)
            combinedRect.union(part2Rect.left, part2Rect.top)
            combinedRect.union(part2Rect.right, part2Rect.bottom)

            segments.add(PathSegment(SegmentType.Move, null, PointF(combinedRect.left, combinedRect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.right, combinedRect.top), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.right, combinedRect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.left, combinedRect.bottom), null))
            segments.add(PathSegment(SegmentType.LineTo, null, PointF(combinedRect.left, combinedRect.top), null))
        } else {
            // vx and vy are both non-zero here, so the `<= 0` tests below mean strictly negative.
            // Each branch picks the six corners that form the outer edge for its direction.
            if (vx > 0 && vy > 0) {
                segments.add(PathSegment(SegmentType.Move, null, PointF(part1Rect.left, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.top), null))
            } else if (vx > 0 && vy <= 0) {
                segments.add(PathSegment(SegmentType.Move, null, PointF(part1Rect.left, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.top), null))
            } else if (vx <= 0 && vy > 0) {
                segments.add(PathSegment(SegmentType.Move, null, PointF(part1Rect.left, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.top), null))
            } else {
                segments.add(PathSegment(SegmentType.Move, null, PointF(part1Rect.right, part1Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.left, part1Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.bottom), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.left, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part2Rect.right, part2Rect.top), null))
                segments.add(PathSegment(SegmentType.LineTo, null, PointF(part1Rect.right, part1Rect.top), null))
            }
        }

        return segments
    }

    /**
     * In unlocked mode, a copy of the accumulated path is returned. Callers drawing or changing it
     * do not alter `path`, and a null `path` gives an empty Path.
     */
    override fun buildPath(): Path {
        return if (isDrawingLocked() || pathInfo.isLine) {
            buildLinePath()
        } else {
            val p = path ?: return Path()
            Path().apply { addPath(p) }
        }
    }

    /** The path of a stored [info] (page or preview coordinates), built as [buildDenormalizedPath] does. */
    fun buildPath(info: ShapeInformation): Path = buildDenormalizedPath(info)

    /**
     * Draws [info]'s built [path] the way [drawSegment] does, with the caller's width, stroke style
     * (mirrored shapes draw as a stroked halo) and outline scale.
     */
    fun drawShape(canvas: Canvas, info: ShapeInformation, path: Path, paint: Paint, strokeScale: Float, useStrokeStyle: Boolean, outlineScale: Float) =
        drawMaskedPath(canvas, info, path, paint, strokeScale, useStrokeStyle, outlineScale)

    /**
     * `size` is the rectangle's height, and its width is 0.35 of that height. Example: size 20
     * gives r=10 and halfWidth=3.5, so a point at (50,50) gets (46.5,40,53.5,60).
     */
    fun createRectAround(x: Float, y: Float, size: Float): RectF {
        val r = size / 2f
        val halfWidth = r * 0.35f

        return RectF(x - halfWidth, y - r, x + halfWidth, y + r)
    }

    /**
     * Adds the closed piece for the newest point only. Calling it once per appended point builds
     * `path` incrementally.
     */
    fun updateLastSegment() {
        val pts = pathInfo.points
        val n = pts.size
        // One point gives no segment; the start cap from onPointerDown covers it.
        if (n < 2) return

        val lastIdx = pts.lastIndex
        val prevIdx = max(0, lastIdx - 1)

        val lastPos = pts.getOrNull(lastIdx)?.toPointF() ?: return
        val prevPos = pts.getOrNull(prevIdx)?.toPointF() ?: return

        // Pieces join the midpoints of consecutive points, so the previous point acts as the
        // corner the band bends around.
        val midPoint: PointF = midpoint(prevPos, lastPos)

        // With two points, the first piece runs from the first point to the midpoint. Example:
        // points (0,0) and (10,0) give midpoint (5,0) and one horizontal rectangle from x=-3.5 to
        // x=8.5 at width 20.
        if (n == 2) {
            val rects = buildConnectingRects(
                pathInfo.firstWidth,
                prevPos,
                midPoint)

            val minusBy = toPath(rects)
            path?.addPath(minusBy)
        } else {

            // From three points on, each piece spans from the previous midpoint to the current
            // one, continuing the band from where the last piece ended.
            val prevPrevIdx = max(0, lastIdx - 2)
            val prevPrevPos = pts.getOrNull(prevPrevIdx)?.toPointF() ?: return
            val prevMidPoint: PointF = midpoint(prevPrevPos, prevPos)
            val lineWidth = pathInfo.firstWidth
            var temp = ArrayList<PathSegment>()

            val vx = midPoint.x - prevMidPoint.x
            val vy = midPoint.y - prevMidPoint.y

            // These are the horizontal steps of the two halves meeting at prevPos. The curve case
            // needs both steps to be equal, or both to have the same sign.
            val dxPrev = prevPos.x - prevMidPoint.x
            val dxLast = midPoint.x - prevPos.x

            // horizontal direction flips or stalls: join the midpoints with plain rectangles
            val simpleCase = (dxPrev != dxLast) &&
                (!(dxPrev > 0f && dxLast > 0f)) &&
                (!(dxPrev < 0f && dxLast < 0f))

            // Examples: dxPrev=2 and dxLast=-1 is a simple case, joined with rectangles. dxPrev=2
            // and dxLast=5 both move right, so a curve is built. dxPrev=0 and dxLast=0 are equal
            // and also reach the curve branch, but vx is 0 there, so rectangles are used after
            // all.
            if (simpleCase) {
                temp = buildConnectingRects(lineWidth, prevMidPoint, midPoint)
            } else {
                // curve around the previous point between the two midpoints
                val p1r: RectF = createRectAround(prevMidPoint.x, prevMidPoint.y, lineWidth)
                val p2r: RectF = createRectAround(midPoint.x, midPoint.y, lineWidth)
                val cr: RectF = createRectAround(prevPos.x, prevPos.y, lineWidth)

                // A piece whose midpoints line up exactly on one axis cannot curve, so it falls
                // back to the rectangle hull.
                if (vx != 0f && vy != 0f) {
                    if (vx > 0) {
                        if (vy > 0) {
                            //moving down right
                            temp.add(PathSegment(SegmentType.Move, null, PointF(p1r.left, p1r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.right, p1r.top), null))
                            // Each curve goes from a corner of p1r to the matching corner of p2r,
                            // pulled toward the same corner of cr. The top edge bends around cr's
                            // top-right, and the bottom edge returns around cr's bottom-left.
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p1r.right, p1r.top), PointF(p2r.right, p2r.top), PointF(cr.right, cr.top)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.right, p2r.bottom), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.left, p2r.bottom), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p2r.left, p2r.bottom), PointF(p1r.left, p1r.bottom), PointF(cr.left, cr.bottom)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.left, p1r.top), null))
                        } else {
                            //moving up right
                            temp.add(PathSegment(SegmentType.Move, null, PointF(p1r.left, p1r.top), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p1r.left, p1r.top), PointF(p2r.left, p2r.top), PointF(cr.left, cr.top)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.right, p2r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.right, p2r.bottom), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p2r.right, p2r.bottom), PointF(p1r.right, p1r.bottom), PointF(cr.right, cr.bottom)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.left, p1r.bottom), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.left, p1r.top), null))
                        }
                    } else {
                        if (vy > 0) {
                            //moving down left
                            temp.add(PathSegment(SegmentType.Move, null, PointF(p1r.left, p1r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.right, p1r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.right, p1r.bottom), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p1r.right, p1r.bottom), PointF(p2r.right, p2r.bottom), PointF(cr.right, cr.bottom)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.left, p2r.bottom), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.left, p2r.top), null))
                            // The left-moving branches end on a curve rather than a LineTo back to
                            // the start. toPath's close() supplies that last edge.
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p2r.left, p2r.top), PointF(p1r.left, p1r.top), PointF(cr.left, cr.top)))
                        } else {
                            //moving up left
                            temp.add(PathSegment(SegmentType.Move, null, PointF(p1r.right, p1r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.right, p1r.bottom), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p1r.left, p1r.bottom), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p1r.left, p1r.bottom), PointF(p2r.left, p2r.bottom), PointF(cr.left, cr.bottom)))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.left, p2r.top), null))
                            temp.add(PathSegment(SegmentType.LineTo, null, PointF(p2r.right, p2r.top), null))
                            temp.add(PathSegment(SegmentType.BezierTo, PointF(p2r.right, p2r.top), PointF(p1r.right, p1r.top), PointF(cr.right, cr.top)))
                        }
                    }
                } else {
                    temp = buildConnectingRects(lineWidth, prevMidPoint, midPoint)
                }
            }

            val p1 = toPath(temp)

            // The piece is added to the shared path, after every earlier piece of this stroke.
            path?.addPath(p1)
        }
    }

    override fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) {
        drawWithLayer(pathInfo, canvas, pathInfo.strokeColor)
    }

    override fun drawWithLayer(pathInfo: Shape, canvas: Canvas, strokeColor: Int) {
        val paint = Paint()
        drawWithPaint(pathInfo, canvas, paint, strokeColor)
    }

    /**
     * Only configures the paint and strokeScale from the shape's first width. The cap rule is the
     * same as in drawPathInfoWithPaint.
     */
    override fun drawWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, strokeColor: Int) {
        paint.isAntiAlias = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = strokeColor
        paint.strokeWidth = pathInfo.firstWidth

        strokeScale = pathInfo.firstWidth
        val allow2Points = pathInfo.points.size == 2
        paint.strokeCap = if (allow2Points) Paint.Cap.SQUARE else Paint.Cap.ROUND
    }

    /**
     * Draws the stroke being built. The paint's cap, join, width and style are saved and restored
     * at the end because both branches overwrite them.
     */
    override fun drawPreview(canvas: Canvas, paint: Paint) {
        val capTemp = paint.strokeCap
        val styleTemp = paint.strokeJoin
        val paintTemp = paint.strokeWidth
        val styleTemp2 = paint.style

        if (isDrawingLocked()) {
            // snap endpoint
            if (pathInfo.points.size >= 2) {
                pathInfo.points.firstOrNull()?.toPointF()?.let {
                    pathInfo.points.lastOrNull()?.toPointF()?.let { pos ->
                        val dist = sqrt((pos.x.toDouble() - it.x).pow(2.0) + (pos.y.toDouble() - it.y).pow(2.0)).toFloat()

                        // Threshold is a tenth of the first point's width. With width 20, an end
                        // within 2 units of the start is replaced by the start itself.
                        if (dist < (pathInfo.points.first().width * 0.1)) {
                            pathInfo.points[1] = pathInfo.points.first()
                        }
                    }
                }
            }

            if (pathInfo.points.size >= 2) {
                val end = pathInfo.points.lastOrNull()?.toPointF()!!

                pathInfo.points.firstOrNull()?.let { pos ->
                    if (!endpointsAdjusted) {
                        val normalizeX = end.x - pos.x
                        val normalizeY = end.y - pos.y

                        val finalStart = pos.toPointF().let {
                            PointF(it.x, it.y)
                        }

                        val startToEnd = finalStart.let {
                            PointF(it.x - end.x, it.y - end.y)
                        }
                        // This is the angle of the vector from end to start, in degrees from -180
                        // to 180.
                        val rotationDegrees = Math.toDegrees(atan2(startToEnd.y.toDouble(), startToEnd.x.toDouble())).toFloat()

                        val endPointLength = sqrt((normalizeY * normalizeY + normalizeX * normalizeX).toDouble())

                        // A zero-length stroke keeps its start point, but is still marked adjusted
                        // below.
                        if (endPointLength != 0.0) {
                            // adjPos is 0 or 180 for a horizontal bar and 90 for a vertical one.
                            // Values below 30 or above 150 therefore mean within 30° of
                            // horizontal. Example: start (100,100), end (200,110), width 20 give
                            // an angle near -174.3° and adjPos near 5.7. normalizeX is 100, so the
                            // start moves to the left edge centre (96.5,100).
                            val adjPos = abs(180 - abs(rotationDegrees))
                            var newPoint = if (adjPos < 30 || adjPos > 150) {
                                if (normalizeX < 0) {
                                    val start = createRectAround(pos.x, pos.y, pathInfo.firstWidth)
                                    StrokePoint(start.right, start.centerY(), pos.width)
                                } else {
                                    val start = createRectAround(pos.x, pos.y, pathInfo.firstWidth)
                                    StrokePoint(start.left, start.centerY(), pos.width)
                                }
                            } else {
                                val start = createRectAround(pos.x, pos.y, pathInfo.firstWidth)
                                StrokePoint(start.centerX(), start.top, pos.width)
                            }

                            pathInfo.points[0] = newPoint
                        }

                        endpointsAdjusted = true
                    }
                }

                val start = PointF(pathInfo.points[0].x, pathInfo.points[0].y)
                val finalEnd = PointF(pathInfo.points[1].x, pathInfo.points[1].y)

                // The bar width here comes from the paint's current stroke width, not from the
                // stored point width.
                var arrowPath = createArrowHead(
                    paint.strokeWidth,
                    start,
                    finalEnd
                ) ?: Path()

                drawPathWithStyle(
                    canvas,
                    arrowPath,
                    paint,
                    strokeScale,
                    false,
                    u_2.b
                )
            }
        } else {
            // The unlocked preview fills the accumulated pieces, so the width is set to 0 and the
            // style to FILL.
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL

            val p = buildPath()

            drawPathWithStyle(
                canvas,
                p,
                paint,
                strokeScale,
                false,
                u_2.b
            )
        }

        paint.strokeCap = capTemp
        paint.strokeJoin = styleTemp
        paint.strokeWidth = paintTemp
        paint.style = styleTemp2
    }

    override fun getPathInfo(): Shape {
        // In locked mode, the figure is set to line before the shape is returned. The returned
        // object is this instance's own pathInfo.
        if (isDrawingLocked()) pathInfo.figure = FigureType.line.value
        return pathInfo
    }

    companion object {
        /** The points a curved marker line runs through, for its end-handle tests. */
        @JvmStatic
        fun toPathPoints(curve: ShapeInformation): List<StrokePoint> = curve.getPoints()

        /**
         * Builds a closed rectangle as wide as `width`, running from firstPt to a point half a
         * width beyond lastPt. Example: width 10, firstPt (0,0), lastPt (100,0) give arrowTip
         * (105,0). dist is 105 and the offset is (5,0). Quarter turns of (-5,0) about (0,0) and of
         * (110,0) about (105,0) give corners 5 units to either side of each end. Coinciding points
         * still give a bar of length width/2 pointing along +x, because atan2(0,0) is 0.
         */
        fun createArrowHead(width: Float, firstPt: PointF, lastPt: PointF): Path? {
            val triangleHeight = width / 2

            val baseAngle = angleBetween(firstPt, lastPt)
            val arrowTip = pointAtAngle(lastPt, baseAngle, triangleHeight)

            val dist = GeometryUtils.distance(firstPt, arrowTip)

            val arrowRect = Path()

            // extend the segment by half the width on both ends
            val delta = PointF(arrowTip.x - firstPt.x, arrowTip.y - firstPt.y)
            // Scales the firstPt→arrowTip direction to a length of half the width.
            val scale = triangleHeight / dist
            val dx = delta.x * scale
            val dy = delta.y * scale

            val pStart = PointF(firstPt.x - dx, firstPt.y - dy)
            val pTip = PointF(arrowTip.x + dx, arrowTip.y + dy)

            // Rotating by +90 and -90 about each end point puts a corner half a width to each side
            // of it. Any failed rotation makes the whole bar null.
            val p0 = GeometryUtils.rotatePoint(pStart, firstPt, 90.0) ?: return null
            val p1 = GeometryUtils.rotatePoint(pStart, firstPt, -90.0) ?: return null
            val p2 = GeometryUtils.rotatePoint(pTip, arrowTip, -90.0) ?: return null
            val p3 = GeometryUtils.rotatePoint(pTip, arrowTip, 90.0) ?: return null

            val m1 = GeometryUtils.midpoint(p0, p2)

            val x1 = p0.x
            val y1 = p0.y
            val x2 = m1.x
            val y2 = m1.y
            val x4 = p2.x
            val y4 = p2.y

            // angle at p2 between p0 and the midpoint; the result is not used
            val m21 = (y4 - y1) / (x4 - x1)
            val m22 = (y4 - y2) / (x4 - x2)

            val angle = (m21 - m22) / (m21 * m22 + 1)
            Math.toDegrees(atan(angle).toDouble())

            // Corner order is across the start (p0 to p1), along one side to the tip (p3), across
            // the tip (p2), and back along the other side. pStart and pTip lie on opposite sides,
            // so the same rotation sign lands on opposite sides of the bar.
            arrowRect.moveTo(x1, y1)
            arrowRect.lineTo(p1.x, p1.y)
            arrowRect.lineTo(p3.x, p3.y)
            arrowRect.lineTo(p2.x, p2.y)
            arrowRect.lineTo(x1, y1)

            return arrowRect
        }

        /**
         * Returns radians in the range -π to π, measured from the +x axis toward +y.
         */
        fun angleBetween(pointA: PointF, pointB: PointF): Double {
            val dx = pointB.x - pointA.x
            val dy = pointB.y - pointA.y
            return atan2(dy.toDouble(), dx.toDouble())
        }

        /**
         * Moves `length` units from pointA in the direction of angleRad.
         */
        fun pointAtAngle(pointA: PointF, angleRad: Double, length: Float): PointF {
            val x = pointA.x + cos(angleRad) * length
            val y = pointA.y + sin(angleRad) * length
            return PointF(x.toFloat(), y.toFloat())
        }

        /**
         * Moves the second point onto the first when the stroke is shorter than a tenth of its width.
         */
        fun snapEndpoint(
            path: MutableList<StrokePoint>,
            isDrawing: Boolean,
        ) {
            if (!isDrawing) return
            val cur = path.firstOrNull() ?: return
            val end = path.lastOrNull() ?: return

            val a = cur.toPointF()
            val b = end.toPointF()

            val dist = sqrt((b.x.toDouble() - a.x).pow(2.0) + (b.y.toDouble() - a.y).pow(2.0)).toFloat()

            // Example: a first-point width of 30 snaps any end closer than 3 units. The list
            // element at index 1 is replaced, and no point is removed.
            if (dist < (cur.width * 0.1)) {
                path[1] = cur
            }
        }

        /**
         * Draws a halo ring around `path`. Callers clip out the path first, so only the outer half
         * of the 2·density·size stroke shows.
         */
        fun drawOutline(
            canvas: Canvas,
            paint: Paint,
            path: Path,
            size: Float
        ) {
            val color = paint.color

            // Colours whose mean channel value is at most 30 use light grey for the tint pass, so
            // dark ink still gets a visible ring.
            val originalColor = if (((Color.red(color) + Color.green(color) + Color.blue(color)) / 3) <= 30) {
                Color.LTGRAY
            } else {
                color
            }

            val outlinePaint = Paint()

            outlinePaint.isAntiAlias = true
            outlinePaint.strokeWidth = ScreenMetrics.density * 2f * size
            outlinePaint.style = Paint.Style.STROKE
            outlinePaint.color = Color.BLACK
            outlinePaint.alpha = 255
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            // The ring is drawn twice: opaque black first, then the tint at alpha 138 with ADD
            // blending. The second pass brightens the black toward the tint.
            canvas.drawPath(path, outlinePaint)

            outlinePaint.color = originalColor
            outlinePaint.alpha = 138

            outlinePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
            canvas.drawPath(path, outlinePaint)
            outlinePaint.xfermode = null
        }

        /**
         * Fills the path, or, when useStrokeStyle is set, strokes it thinly at 13% of strokeScale
         * and alpha 130 (255 × 0.51). In both cases it then draws the halo outside the path.
         */
        fun drawPathWithStyle(
            canvas: Canvas,
            path: Path,
            _paint: Paint,
            strokeScale: Float,
            useStrokeStyle: Boolean,
            outlineScale: Float
        ) {
            _paint.isAntiAlias = true
            _paint.color = _paint.color

            _paint.strokeCap = Paint.Cap.ROUND
            _paint.strokeJoin = Paint.Join.ROUND

            if (useStrokeStyle) {
                _paint.strokeWidth = strokeScale * 0.13f
                _paint.style = Paint.Style.STROKE
                _paint.alpha = (255f * 0.51f).toInt()
            } else {
                _paint.strokeWidth = 0f
                _paint.style = Paint.Style.FILL
                _paint.alpha  = _paint.alpha
            }

            if (!useStrokeStyle) {
                canvas.drawPath(path, _paint)
            }

            // The clip is applied between save and restore, so the clip-out does not affect later
            // drawing on the canvas.
            canvas.save()
            canvas.clipOutPath(path)
            drawOutline(
                canvas,
                _paint,
                path,
                outlineScale
            )
            canvas.restore()
        }

        /**
         * Same steps as drawPathWithStyle, but shapes that do not have two points and have a
         * non-zero `rotate` (in radians) are drawn rotated. The rotation is about the centre of
         * their points' bounding box.
         */
        fun drawMaskedPath(
            canvas: Canvas,
            maskingInfo: ShapeInformation,
            path: Path,
            _paint: Paint,
            strokeScale: Float,
            useStrokeStyle: Boolean,
            outlineScale: Float
        ) {
            _paint.isAntiAlias = true
            _paint.color = _paint.color

            _paint.strokeCap = Paint.Cap.ROUND
            _paint.strokeJoin = Paint.Join.ROUND

            if (useStrokeStyle) {
                _paint.strokeWidth = strokeScale * 0.13f
                _paint.style = Paint.Style.STROKE
                _paint.alpha = (255f * 0.51f).toInt()
            } else {
                _paint.strokeWidth = 0f
                _paint.style = Paint.Style.FILL
                _paint.alpha  = _paint.alpha
            }

            if (!useStrokeStyle) {
                val p = path

                if (!maskingInfo.hasTwoPoints() && maskingInfo.rotate != 0.0) {
                    canvas.save()
                    val rect = GeometryUtils.boundsOfPointList(maskingInfo.points)
                    val degrees = GeometryUtils.radiansToDegrees(maskingInfo.rotate)
                    canvas.rotate(degrees, rect.centerX(), rect.centerY())
                    canvas.drawPath(p, _paint)
                    canvas.restore()
                } else {
                    canvas.drawPath(p, _paint)
                }
            }

            // The rotation is repeated before clipping, so the clipped-out area matches the
            // rotated fill and the halo lines up with it.
            canvas.save()
            if (!maskingInfo.hasTwoPoints() && maskingInfo.rotate != 0.0) {
                val rect = GeometryUtils.boundsOfPointList(maskingInfo.points)
                val degrees = GeometryUtils.radiansToDegrees(maskingInfo.rotate)
                canvas.rotate(degrees, rect.centerX(), rect.centerY())
            }

            canvas.clipOutPath(path)

            drawOutline(
                canvas,
                _paint,
                path,
                outlineScale
            )
            canvas.restore()
        }

        /**
         * Returns two points. The first is the start moved half a width toward the end; the second
         * lands back on the end. Example: width 10, start (0,0), end (100,0) give endPoint (105,0)
         * and offset (5,0), so the results are (5,0) and (100,0). Each result keeps its source
         * point's width. An empty list is returned unchanged.
         */
        fun getOffsetPoints(maskingInfo: ShapeInformation): List<StrokePoint> {
            val start = maskingInfo.points.firstOrNull() ?: return maskingInfo.points
            val end = maskingInfo.points.lastOrNull() ?: return maskingInfo.points
            val results = Array<StrokePoint?>(2) { null }

            val yDiv = maskingInfo.getFirstEndpointWidth() / 2

            CurvedLinePainter()
            val angle = angleBetween(start.toPointF(), end.toPointF())
            CurvedLinePainter()
            val endPoint = pointAtAngle(end.toPointF(), angle, yDiv)

            val pStart = start.toPointF()
            val distance = sqrt((endPoint.x.toDouble() - pStart.x).pow(2.0) + (endPoint.y.toDouble() - pStart.y).pow(2.0)).toFloat()

            CurvedLinePainter()
            val normalized = PointF().apply { set(
                endPoint.x - pStart.x,
                endPoint.y - pStart.y
            ) }

            val scale = yDiv / distance
            val dx = normalized.x * scale
            val dy = normalized.y * scale

            results[0] = StrokePoint(pStart.x + dx, pStart.y + dy, start.width)
            results[1] = StrokePoint(endPoint.x - dx, endPoint.y - dy, end.width)

            return results.requireNoNulls().toList()
        }

        /**
         * Adds a padded closed outline around `r` with eight zigzag steps. Only a `rotate` of
         * exactly 0 or 180 takes the first layout; any other value takes the second.
         */
        fun addZigzagRect(path: Path, r: RectF, rotate: Float) {
            if (rotate == 0f || rotate == 180f) {
                val padX = r.height() * 0.18f
                val padY = r.height() * 0.06f
                val area = RectF(r.left - padX, r.top - padY, r.right + padX, r.bottom + padY)

                // Example: r is 40 wide and 100 tall. The padding is 18 horizontally and 6
                // vertically, giving a 76×112 area. The depth is 15 and each step is 14 tall. Odd
                // steps stick out 15 past the right edge, and even steps return to it.
                val depth = r.height() * 0.15f
                val stepY = area.height() / 8

                path.moveTo(area.left, area.top)
                path.lineTo(area.right, area.top)
                for (i in 1..8) {
                    val y = area.top + (i * stepY)
                    val x = area.right + (if (i % 2 == 0) 0f else depth)
                    path.lineTo(x, y)
                }
                path.lineTo(area.right, area.height() + area.top)
                path.lineTo(area.left, area.bottom)
            } else {
                val padY = r.width() * 0.18f
                val padX = r.width() * 0.06f
                val area = RectF(r.left - padX, r.top - padY, r.right + padX, r.bottom + padY)

                val depth = r.width() * 0.15f
                val stepX = area.width() / 8

                path.moveTo(area.left, area.top)
                path.lineTo(area.right, area.top)
                // In this layout, the teeth run right to left along the bottom edge and point
                // inward. Odd i touch the bottom, and even i sit `depth` above it.
                path.lineTo(area.right, area.bottom - depth)

                for (i in 0..7) {
                    val x = area.right - (i * stepX)
                    val y = area.bottom - (if((i + 1) % 2 == 0) 0f else depth)
                    path.lineTo(x, y)
                }

                path.lineTo(area.left, area.bottom - depth)
            }

            path.close()
        }

        /**
         * Rebuilding the colour from its red, green and blue channels sets the paint's alpha to
         * 255.
         */
        fun stripAlpha(paint: Paint) {
            val color = paint.color
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            paint.color = Color.rgb(r, g, b)
        }
    }
}
