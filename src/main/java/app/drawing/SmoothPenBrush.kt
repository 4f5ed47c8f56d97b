/*
 * Turns pointer samples into a filled, variable-width ink outline, and redraws stored strokes with
 * the same geometry. Unless drawing is locked, a pointer down runs startPath to reset the width
 * state and record the first sample. Each move or release then runs addSegment, which smooths
 * speed or pressure, asks computeWidth (or stepWidth) for a width and passes the last three points
 * to appendCurve. appendCurve adds one closed ribbon per segment to path, reusing the previous
 * segment's end edge kept in shape, so segments must arrive in order after resetSegment.
 * drawWithPaint and drawSelection replay pathInfo.points through the same loop.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import annotation.Shape
import app.control.ViewMetrics
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing2.StrokePoint as WidthPoint
import app.settings.ConfigManager
import debug.DebugFlags
import geometry.GeometryUtils
import stroke.RearrangedItem
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class SmoothPenBrush : DrawingObject() {

    class StrokeState {
        var leftCurve: PointPair? = null
        var rightCurve: PointPair? = null
        var tailCurve: PointPair? = null
        var origin: PointF = PointF(0f, 0f)
        var anchor: PointF = PointF(0f, 0f)
    }

    /**
     * Set by computeWidth after repeated full-pressure samples; from then on its speed-based
     * branch hands every sample to stepWidth until startPath clears it.
     */
    var fastMode: Boolean = false
    /**
     * Samples with pressure exactly 1.0 since startPath; used only to decide the fastMode switch.
     */
    var fastSamples: Int = 0

    /**
     * Exponential moving average of the per-segment speed (or pressure change), updated in
     * addSegment.
     */
    var smoothedSpeed: Float = 0.0f
    /**
     * Running width shared by computeWidth and stepWidth: each call steps from it and stores its
     * result back.
     */
    var width: Float = 0.0f
    /**
     * End edge of the last segment, reused as the next segment's start edge so neighbouring
     * ribbons meet; resetSegment zeroes it.
     */
    var shape: PointPair? = null
    var lastWidth: Float = 0.0f
    /**
     * Samples counted since startPath; picks the ramp-in stage in stepWidth and computeWidth.
     */
    var sampleIndex: Int = 0
    /**
     * Last width change; its sign lets the width hold instead of reversing in one step.
     */
    var widthDelta: Float = 0.0f
    /**
     * Outline built by appendCurve; buildPath copies it, and drawWithPaint and drawSelection
     * replace it.
     */
    var path: Path = Path()

    /**
     * points, pressures and pathInfo.points grow together, so one index names the same sample in
     * all three.
     */
    val points: ArrayList<StrokePoint> = ArrayList()
    val pressures: ArrayList<Float> = ArrayList()
    var speedBased: Boolean = true

    /**
     * Defaults only; startPath sets maxWidth from strokeScale, minWidth to an eighth of it and
     * floorWidth to 1/12 (or 1/3.5 in pressure or speed-input mode) of it.
     */
    var widthScale: Float = 1.0f
    var minWidth: Float = 2.0f
    var floorWidth: Float = 2.0f
    var maxWidth: Float = 20.0f
    val tailFactor: Float = 0.4f
    /**
     * True from resetSegment until the next computeOffsetCurve call; while true, appendCurve draws
     * a start dot and computeOffsetCurve mirrors its result.
     */
    var hasPendingCap: Boolean = true

    /**
     * Last accepted sample; onPointerUp ignores releases inside a small box around it.
     */
    var lastPoint: PointF = PointF()

    override fun onPointerDown(pressure: Float, point: PointF) {
        // Read per stroke, so a settings change applies from the next pointer down.
        speedBased = ConfigManager.viewerSettings.isSpeedBasedPen
        clearPoints()

        if (isDrawingLocked()) {
            addStartPoints(point)
            return
        }

        startPath(StrokePoint(point.x, point.y), pressure)
    }

    override fun onPointerMove(pressure: Float, point: PointF) {
        // Once a locked stroke has two points, moves only shift its end point.
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            updateEndPoint(point)
            return
        }

        // Seeds the lists when empty so addSegment has a previous sample to index.
        if (points.size == 0) {
            addPoint(StrokePoint(point.x, point.y), pressure)
        }
        if (pathInfo.points.size == 0) {
            pathInfo.points.add(
                WidthPoint(point.x, point.y, width)
            )
        }

        // Like the release in onPointerUp, every move is passed as final, so the curve reaches
        // the pointer.
        addSegment(StrokePoint(point.x, point.y), pressure, final = true)
    }

    override fun onPointerUp(pressure: Float, point: PointF, prevPoint: PointF?) {
        if (isDrawingLocked() && pathInfo.points.size > 1) {
            refreshEndPoint(point)
            return
        }

        // Ignore points that stay within an eighth of the last width around the last point
        val delta = lastWidth * 0.125f
        val moveBounds = RectF(
            lastPoint.x - delta,
            lastPoint.y - delta,
            lastPoint.x + delta,
            lastPoint.y + delta
        )
        // RectF.contains is half-open and false for an empty rect, so with lastWidth 0 nothing is
        // skipped; with lastWidth 16 the box is ±2 around lastPoint.
        if (moveBounds.contains(point.x, point.y)) {
            return
        }

        if (points.size == 0) {
            addPoint(StrokePoint(point.x, point.y), pressure)
        }
        if (pathInfo.points.size == 0) {
            pathInfo.points.add(
                WidthPoint(point.x, point.y, width)
            )
        }

        addSegment(StrokePoint(point.x, point.y), pressure, final = true)
    }

    override fun isRearrangeAllowed(rearranged: ArrayList<RearrangedItem>): Boolean {
        // Rejected requests leave path and the point lists untouched.
        if (rearranged.size < 3) return false
        if (!isFreeDrawable()) return false

        // With debugPoints, copies of the old points are struck off as they reappear, and the
        // leftovers are recorded in debugPointsFirst.
        val debugPts = ArrayList<PointF>()
        if (DebugFlags.debugPoints) {
            for (pt in pathInfo.points) {
                debugPts.add(PointF(pt.x, pt.y))
            }
        }

        // Cleared first so startPath and addSegment index only the rearranged samples.
        path = Path()
        clearPoints()

        val total = rearranged.size
        var idx = 0
        for (ri in rearranged) {
            val p = ri.point

            if (DebugFlags.debugPoints) {
                var match: PointF? = null
                for (dp in debugPts) {
                    if (dp.x == p.x && dp.y == p.y) match = dp
                }
                if (match != null) debugPts.remove(match)
            }

            val w = ri.pressure
            val pt = ri.point
            // First sample starts the path, middle samples end at midpoints (non-final), and the
            // last runs to its own point.
            when (idx) {
                0 -> startPath(pt, w)
                total - 1 -> addSegment(pt, w, final = true)
                else -> addSegment(pt, w, final = false)
            }
            idx++
        }

        if (DebugFlags.debugPoints) {
            debugPointsFirst.add(debugPts.toList())
        }

        return true
    }

    /**
     * Must run before addSegment: it resets every width and curve state and stores the first
     * sample in all three lists.
     */
    fun startPath(strokePoint: StrokePoint, pressure: Float) {
        sampleIndex = 0
        widthDelta = 0f
        fastMode = false
        fastSamples = 0

        widthScale = 1f
        maxWidth = strokeScale
        // Example: strokeScale 24 gives minWidth 3 and floorWidth 2, or about 6.86 in pressure or
        // speed-input mode.
        minWidth = 1f * (maxWidth / 8f)

        val denom = if (DebugFlags.pressureMode != 0 || DebugFlags.speedInput) 3.5f else 12f
        floorWidth = 1f * (maxWidth / denom)
        // Width starts at its maximum, so the computeWidth call below steps down from maxWidth.
        width = maxWidth
        smoothedSpeed = 0f
        path = Path()

        val effectivePressure = if (DebugFlags.speedInput) pressure / 2f else pressure

        val startWidth: Float
        if (speedBased) {
            val time = strokePoint.time
            // In the plain speed-based branch this call uses up sample 1, so the first addSegment
            // sample is 2 and already step-limited; in pressure mode the zero elapsed time gives
            // the tightest divisor, 3.
            startWidth = computeWidth(1.0f, 1.0f, effectivePressure, 0L, 1.0f)
        } else {
            startWidth = if (DebugFlags.pressureMode != 0 || DebugFlags.speedInput) {
                maxWidth * 0.66f
            } else {
                maxWidth
            }
        }

        // Pressure and speed-input modes raise the first width to at least 0.66 or 0.4 of
        // maxWidth, e.g. 15.84 or 9.6 for maxWidth 24.
        val clampedWidth = if (DebugFlags.pressureMode != 0 || DebugFlags.speedInput) {
            val factor = if (DebugFlags.speedInput) 0.66f else 0.4f
            max(startWidth, maxWidth * factor)
        } else {
            startWidth
        }

        pathInfo.points.add(
            WidthPoint(strokePoint.x, strokePoint.y, clampedWidth)
        )
        addPoint(strokePoint, pressure)
        // Arms the start cap and mirroring for the first appendCurve.
        resetSegment(clampedWidth, PointF(strokePoint.x, strokePoint.y))
        lastWidth = clampedWidth
        lastPoint = PointF(strokePoint.x, strokePoint.y)
    }

    /**
     * Moves width toward maxWidth / (speed + 1), limited per sample; used in fastMode and when the
     * pen is neither speed-based nor in pressure mode.
     */
    fun stepWidth(speed: Float, length: Float): Float {
        sampleIndex++
        val i = sampleIndex

        val currentWidth = width
        val maxW = maxWidth
        // Early return still advances sampleIndex but leaves widthDelta as it was.
        if (currentWidth > 0.9f * maxW && length < currentWidth) {
            return currentWidth
        }

        val delta = (maxW - floorWidth) / 8f
        val ramp = delta / widthScale

        val adjustedSpeed: Float
        val adjustedDelta: Float
        // Ramp-in: samples 1–2 use a fifth of the speed and a 1/32 shrink step, samples 3–4 use
        // 0.6 and 1/16; growth (ramp) always uses the full eighth.
        if (i < 3) {
            adjustedSpeed = speed * 0.2f
            adjustedDelta = (maxW - floorWidth) / 32f
        } else if (i < 5) {
            adjustedSpeed = speed * 0.6f
            adjustedDelta = (maxW - floorWidth) / 16f
        } else {
            adjustedSpeed = speed
            adjustedDelta = delta
        }

        val scaledDelta = adjustedDelta / widthScale
        val upLimit = min(maxW, currentWidth + ramp)
        val downLimit = max(floorWidth, width - scaledDelta)
        // Example: maxWidth 20, floorWidth 2, width 20, sample 5, speed 1: speedWidth 10,
        // downLimit 17.75, so the width becomes 17.75 and widthDelta −2.25.
        val speedWidth = maxWidth / (adjustedSpeed + 1f)

        var newWidth = min(upLimit, max(speedWidth, downLimit))

        // Hold the width instead of reversing the direction of change
        val diff = newWidth - width
        val direction = (diff > 0.0f && widthDelta < 0.0f) || (diff < 0.0f && widthDelta > 0.0f)
        if (direction) {
            newWidth = width
        }

        widthDelta = newWidth - width
        width = newWidth
        return newWidth
    }

    fun addPoint(strokePoint: StrokePoint, pressure: Float) {
        points.add(strokePoint)
        pressures.add(pressure)
    }

    fun addSegment(point: StrokePoint, pressure: Float, final: Boolean) {
        val cur = point

        // With points [a, b] the previous point is a and last is b, so appendCurve gets the
        // samples two back, one back and the new one; with one stored point both are that point.
        val prevIdx = max(0, points.lastIndex - 1)
        val prevPoint = PointF(points[prevIdx].x, points[prevIdx].y)
        // Relies on pathInfo.points being index-aligned with points.
        val prevStrokeWidth = pathInfo.points[prevIdx].width

        if (pathInfo.points.size == 1) {
            // The width state starts from the stroke's first width on the first segment; later
            // segments let computeWidth step from the previous segment's result.
            width = pathInfo.points.first().width
        }

        val last = points.lastOrNull() ?: cur
        val lastTime = last.time
        val lastPt = PointF(last.x, last.y)

        addPoint(point, pressure)

        val latest = points.lastOrNull() ?: last
        val dist = latest.distanceTo(last)

        // Example: 30 units over a time difference of 10 gives 3.99, capped at 4.5; the time
        // difference is at least 1, so a repeated timestamp does not divide by zero.
        val speedRaw: Float = if (DebugFlags.pressureMode != 0 || DebugFlags.speedInput) {
            val dt = max(1L, latest.time - lastTime)
            val v = (dist.toFloat() / dt.toFloat()) * 1.33f
            val clean = if (v.isInfinite() || v.isNaN()) 0f else v
            min(4.5f, clean)
        } else {
            val s = latest.pressureChangeFrom(last)
            if (s.isNaN()) 0f else s
        }

        val tailSmoothing = if (DebugFlags.pressureMode != 0 || DebugFlags.speedInput) 0.7f else tailFactor

        // Example: raw 2, previous average 1, factor 0.4 gives 0.8 + 0.6 = 1.4.
        val blend = speedRaw * tailSmoothing
        val current = (1f - tailSmoothing) * smoothedSpeed
        smoothedSpeed = blend + current

        val elapsed = latest.time - lastTime
        var w = computeWidth(smoothedSpeed, dist, pressure, elapsed, 1.0f)

        // Scales the width by 0.944 to 1.18 by how much the x offset from the first point exceeds
        // this step's length; a ratio of 1 or more gives 0.8 × 1.18 ≈ 0.944, zero-length steps
        // count as ratio 1.
        if (DebugFlags.speedInput) {
            val firstPoint = pathInfo.points.first()
            val denom = dist
            val ratio = abs(cur.x - firstPoint.x) / denom
            val finiteRatio = if (ratio.isNaN() || ratio.isInfinite()) 1.0f else ratio

            val pressureTerm = 1.0f - min(1.0f, finiteRatio)
            val comp = min(1.0f, 0.8f + 0.19999999f * pressureTerm)
            w = min(maxWidth, w * comp * 1.18f)
        }

        pathInfo.points.add(
            WidthPoint(point.x, point.y, w)
        )

        val curPt = PointF(point.x, point.y)
        // prevWidth is the running width state; olderWidth is the width stored for the sample two
        // back.
        appendCurve(prevPoint, lastPt, curPt, w, width, prevStrokeWidth, final)
        lastWidth = w
        lastPoint = PointF(curPt.x, curPt.y)
    }

    /**
     * Appends one closed outline for the bend at lastPoint: a quadratic edge on each side, joined
     * across the end, plus a round end cap of diameter curWidth.
     */
    fun appendCurve(
        firstPoint: PointF,
        lastPoint: PointF,
        currentPoint: PointF,
        curWidth: Float,
        prevWidth: Float,
        olderWidth: Float,
        final: Boolean
    ) {
        // A non-final segment ends at the midpoint of lastPoint and currentPoint, where the next
        // one starts, with lastPoint acting as the bend; a final one runs to the pointer.
        val end = if (!final) midpoint(currentPoint, lastPoint) else currentPoint
        var start = lastPoint
        var anchor = firstPoint

        if (hasPendingCap) {
            // First segment: put a round dot at its start
            val cap = midpoint(firstPoint, end)
            val r = curWidth * 0.5f
            val oval = RectF(start.x - r, start.y - r, start.x + r, start.y + r)
            path.addOval(oval, Path.Direction.CW)
            path.moveTo(start.x, start.y)
            // After the dot, the first segment starts from the midpoint of firstPoint and end,
            // while anchor stays at firstPoint.
            start = cap
        } else {
            // Later segments start from the midpoint of the two previous points, the end of the
            // previous non-final segment.
            anchor = midpoint(start, anchor)
        }

        val seg = Path()
        seg.moveTo(anchor.x, anchor.y)

        var leftStart: PointPair = PointPair(PointF(), PointF())
        val wAvg = (prevWidth + curWidth) / 2.0f
        val wAvg2 = (olderWidth + curWidth) / 2.0f

        // hasPendingCap is still true here because only computeOffsetCurve clears it; this call is
        // the mirrored one, and with its reversed segment and negative scale its first point lands
        // on the same side as rightMid's first point.
        if (hasPendingCap) {
            val l = clampWidth(maxWidth / distance(currentPoint, anchor), maxWidth)
            leftStart = computeOffsetCurve(PointPair(currentPoint, anchor), -l, curWidth, wAvg)
        } else {
            // Otherwise the start edge is the previous segment's end edge, so the ribbons share
            // it.
            shape?.let { leftStart = it }
        }

        // clampWidth keeps the scale within [1, maxWidth]; e.g. maxWidth 20 over distance 5 gives
        // 4, over 40 gives 1; computeOffsetCurve cancels it out.
        val l0 = clampWidth(maxWidth / distance(anchor, start), maxWidth)
        val leftMid = calcControlPoints(PointPair(anchor, end), start, l0, wAvg)

        val l1 = clampWidth(maxWidth / distance(start, end), maxWidth)
        val rightMid = computeOffsetCurve(PointPair(start, end), l1, curWidth, wAvg2)
        // Kept as the next segment's start edge.
        shape = rightMid

        // Traces one side from start edge to end edge, crosses the end, and returns along the
        // other side using leftMid's two control points.
        seg.lineTo(leftStart.firstPoint.x, leftStart.firstPoint.y)
        seg.quadTo(
            leftMid.firstPoint.x,
            leftMid.firstPoint.y,
            rightMid.firstPoint.x,
            rightMid.firstPoint.y
        )
        seg.lineTo(rightMid.secondPoint.x, rightMid.secondPoint.y)
        seg.quadTo(
            leftMid.secondPoint.x,
            leftMid.secondPoint.y,
            leftStart.secondPoint.x,
            leftStart.secondPoint.y
        )
        seg.lineTo(anchor.x, anchor.y)

        // Round the segment's end
        val r = distance(rightMid.firstPoint, rightMid.secondPoint) * 0.5f
        val mid = midpoint(rightMid.firstPoint, rightMid.secondPoint)
        val oval = RectF(mid.x - r, mid.y - r, mid.x + r, mid.y + r)
        seg.addOval(oval, Path.Direction.CW)

        val bounds = RectF()
        seg.computeBounds(bounds, true)
        path.addPath(seg)
    }

    override fun clearPoints() {
        pathInfo.points.clear()
        points.clear()
        pressures.clear()
    }

    override fun commit() {
        // Drops the live outline only; pathInfo is left as is.
        path = Path()
    }

    override fun buildPath(): Path {
        // Locked strokes and line shapes are built by buildLinePath; otherwise the caller gets a
        // new Path holding the current outline's contours.
        return if (isDrawingLocked() || pathInfo.isLine) {
            buildLinePath()
        } else {
            val p = Path()
            p.addPath(path)
            p
        }
    }

    override fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) {
        drawWithLayer(pathInfo, canvas, pathInfo.strokeColor)
    }

    override fun drawWithLayer(pathInfo: Shape, canvas: Canvas, color: Int) {
        drawWithPaint(pathInfo, canvas, Paint(), color)
    }

    /**
     * Strokes that are not marked isNoneFigure, or that have exactly two points, go to
     * drawFreeStroke; the rest are rebuilt from their stored widths.
     */
    override fun drawWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int) {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = color
        paint.style = Paint.Style.FILL

        // Debug outline mode draws a hairline of the outline instead of filling it.
        if (DebugFlags.outlineOnly) {
            paint.strokeWidth = 1f
            paint.style = Paint.Style.STROKE
        }

        val isTwoPoint = pathInfo.points.size == 2
        val bounds = GeometryUtils.boundsOfPointList(pathInfo.points)

        if (!pathInfo.isNoneFigure || isTwoPoint) {
            drawFreeStroke(pathInfo, canvas, paint)
            return
        }

        val pts = pathInfo.points
        var firstPoint = PointF(pts[0].x, pts[0].y)
        var anchor = PointF(pts[0].x, pts[0].y)
        // Replaces the shared path field, the outline that buildPath copies.
        path = Path()

        val endIndex = pts.lastIndex
        val n = pts.size
        var i = 0
        while (i < n) {
            val p = pts[i]
            // Point 0 only resets the cap; each later point i is appended with widths i, i−1 and
            // i−2, and firstPoint trails two samples behind, matching addSegment.
            if (i == 0) {
                resetSegment(p.width, anchor)
            } else {
                val prev = PointF(anchor.x, anchor.y)
                anchor = PointF(p.x, p.y)
                val idxCurrent = max(0, i)
                val idxPrev1 = max(0, idxCurrent - 1)
                val idxPrev2 = max(0, idxCurrent - 2)
                appendCurve(
                    firstPoint,
                    prev,
                    anchor,
                    pathInfo.points[idxCurrent].width,
                    pathInfo.points[idxPrev1].width,
                    pathInfo.points[idxPrev2].width,
                    endIndex == i
                )
                firstPoint = prev
            }
            i++
        }

        if (pathInfo.rotate != 0.0) {
            canvas.save()
            // pathInfo.rotate is in radians; e.g. π/2 rotates the canvas by 90° around the point
            // bounds' centre.
            val angle = (pathInfo.rotate / Math.PI * 180.0).toFloat()
            canvas.rotate(angle, bounds.centerX(), bounds.centerY())
            canvas.drawPath(path, paint)
            canvas.restore()
        } else {
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Same rebuild as drawWithPaint, but rotate is used directly as canvas degrees around
     * selectionRect's centre, and the canvas is always saved and restored.
     */
    override fun drawSelection(
        pathInfo: Shape,
        canvas: Canvas,
        paint: Paint,
        color: Int,
        rotate: Double,
        selectionRect: RectF
    ) {
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = color
        paint.style = Paint.Style.FILL

        if (DebugFlags.outlineOnly) {
            paint.strokeWidth = 1f
            paint.style = Paint.Style.STROKE
        }

        val isTwoPoint = pathInfo.points.size == 2
        if (!pathInfo.isNoneFigure || isTwoPoint) {
            drawFreeStroke(pathInfo, canvas, paint)
            return
        }

        val pts = pathInfo.points
        var firstPoint = PointF(pts[0].x, pts[0].y)
        var anchor = PointF(pts[0].x, pts[0].y)
        path = Path()

        val endIndex = pts.lastIndex
        val n = pts.size
        var i = 0
        while (i < n) {
            val p = pts[i]
            if (i == 0) {
                resetSegment(p.width, anchor)
            } else {
                val prev = PointF(anchor.x, anchor.y)
                anchor = PointF(p.x, p.y)
                val idxCurrent = max(0, i)
                val idxPrev1 = max(0, idxCurrent - 1)
                val idxPrev2 = max(0, idxCurrent - 2)
                appendCurve(
                    firstPoint,
                    prev,
                    anchor,
                    pathInfo.points[idxCurrent].width,
                    pathInfo.points[idxPrev1].width,
                    pathInfo.points[idxPrev2].width,
                    endIndex == i
                )
                firstPoint = prev
            }
            i++
        }

        canvas.save()
        canvas.rotate(rotate.toFloat(), selectionRect.centerX(), selectionRect.centerY())
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * Only the last two statements have an effect: the start edge is zeroed and the next
     * appendCurve is marked as the first.
     */
    fun resetSegment(radius: Float, center: PointF) {
        val rect = RectF(
            center.x - radius,
            center.y - radius,
            center.x + radius,
            center.y + radius
        )
        shape = PointPair(PointF(0f, 0f), PointF(0f, 0f))
        hasPendingCap = true
    }

    /**
     * Returns the points straddling segment's end: p0 and p1 sit half of direction to either side,
     * perpendicular, and p3 lies (direction + offset)/2 further along. Example: (0,0)→(10,0),
     * scale 2, direction 4, offset 6, no mirror: p0 (10,−2), p1 (10,2), p3 (15,0).
     */
    fun computeOffsetCurve(
        segment: PointPair,
        scale: Float,
        direction: Float,
        offset: Float
    ): PointPair {
        val x = segment.firstPoint.x
        val y = segment.firstPoint.y
        val dx = segment.secondPoint.x - x
        val dy = segment.secondPoint.y - y
        val len = sqrt(dy * dy + dx * dx)

        // A zero-length segment collapses both points onto its end.
        if (len == 0.0f) {
            val endPoint = PointF(segment.secondPoint.x, segment.secondPoint.y)
            return PointPair(PointF(endPoint.x, endPoint.y), PointF(endPoint.x, endPoint.y))
        }

        val nx = dx / len / scale
        val ny = dy / len / scale

        // The first curve after a reset is mirrored
        var sign = scale
        if (hasPendingCap) {
            sign = -sign
            hasPendingCap = false
        }

        // sign is ±scale, so it cancels the division by scale in nx and ny; scale then only sets
        // which side p0 falls on.
        val offHalf = sign / 2.0f
        val offNy = offHalf * ny * direction
        val offNx = offHalf * nx * direction

        val centerX = segment.secondPoint.x - offNy
        val centerY = segment.secondPoint.y + offNx

        val halfW = (direction + offset) / 2.0f
        val dirX = nx * sign * halfW
        val dirY = sign * ny * halfW

        val p0 = PointF(segment.secondPoint.x + offNy, segment.secondPoint.y - offNx)
        val p1 = PointF(centerX, centerY)
        val p2 = PointF(0f, 0f)
        val p3 = PointF(segment.secondPoint.x + dirX, segment.secondPoint.y + dirY)

        return PointPair(p0, p1, p2, p3)
    }

    /**
     * Returns the next width and stores it in width; factor 1.0 leaves the result unscaled.
     */
    fun computeWidth(speed: Float, length: Float, pressure: Float, elapsed: Long, factor: Float): Float {
        val pressureMode = DebugFlags.pressureMode != 0 || DebugFlags.speedInput
        var step = 16.0f
        var result: Float
        if (pressureMode) {
            // Width follows the speed; the change per sample is limited, more so for closely timed samples
            val clampedSpeed = min(5.0f, speed)
            // Per-sample change is at most an eighth of the range or length/12, at least 1, and
            // capped by ViewMetrics.maxWidthStep.
            var maxStep = max(1.0f, min((maxWidth - floorWidth) / 8.0f, length / 12.0f))
            val stepLimit = ViewMetrics.maxWidthStep
            if (maxStep > stepLimit) {
                maxStep = stepLimit
            }
            val current = width
            // Near maximum width with a short step, change slows to 0.33 per sample before the
            // divisor.
            if (current > maxWidth * 0.9f && length < max(0.5f, elapsed / 24.0f) * current) {
                maxStep = 0.33f
            }
            // Samples closer than 3 time units apart get a third of the step, closer than 9 get
            // half.
            val divisor = if (elapsed < 3L) {
                3.0f
            } else if (elapsed < 9L) {
                2.0f
            } else {
                1.0f
            }
            if (divisor > 1.0f) {
                maxStep /= divisor
            }
            val upLimit = min(maxWidth, width + maxStep)
            val downLimit = max(floorWidth, width - maxStep)
            // 0.7 + 0.6 × speed, at least 1: speed 0.5 gives 1.0 (full width), 1 gives 1.3, 5
            // gives 3.7.
            val speedFactor = max(1.0f, clampedSpeed * 1.3f + (1.0f - clampedSpeed) * 0.7f)
            val top = maxWidth
            var target = top / speedFactor
            if (speedBased) {
                // Light pressure (< 0.33) keeps the target below the current width; strong
                // pressure (> 0.86) at low speed (factor ≤ 1.05) keeps it above.
                val strongPressure = pressure > 0.86f && speedFactor <= 1.05f
                if (pressure < 0.33f) {
                    val previous = width
                    if (target > previous) {
                        target = min(target, previous - abs(top - previous) / (divisor * 16.0f))
                    }
                }
                if (strongPressure) {
                    val previous = width
                    if (target < previous) {
                        target = abs(maxWidth - previous) / (divisor * 16.0f) + previous
                    }
                }
            }
            result = min(upLimit, max(target, downLimit))
            val previous = width
            val diff = result - previous
            // Holds the width rather than turning from shrinking to growing or back.
            if (diff > 0.0f && widthDelta < 0.0f || diff < 0.0f && widthDelta > 0.0f) {
                result = previous
            }
            if (factor != 1.0f) {
                result = max(result * factor, downLimit * 0.9f)
            }
            widthDelta = result - width
            width = result
        } else if (speedBased) {
            if (fastMode) {
                result = stepWidth(speed, length)
            } else {
                // Plain speed-based branch: the width follows pressure over clamped speed, ramping
                // in over the first samples.
                val count = ++sampleIndex
                // Switch to speed stepping after repeated full-pressure samples
                if (pressure == 1.0f) {
                    val fullCount = ++fastSamples
                    if (count > 4 && fullCount > 3) {
                        fastMode = true
                    }
                }
                // Example: pressure 0.5, speed 1 gives min(0.5 + 0.1, 1) = 0.6, so 60% of maxWidth
                // before limits.
                val ratio = min(pressure / min(1.33f, max(0.66f, speed)) + 0.1f, 1.0f)
                val pressureWidth = maxWidth * ratio
                result = max(minWidth, pressureWidth)
                val current = width
                val diff = result - current
                if (diff > 0.0f && widthDelta < 0.0f || diff < 0.0f && widthDelta > 0.0f) {
                    result = current
                }
                val samples = sampleIndex
                // The first sample is taken unlimited and resets widthDelta.
                if (samples < 2) {
                    widthDelta = 0.0f
                } else {
                    val top: Float
                    val range: Float
                    if (samples < 4) {
                        top = maxWidth
                        range = top - minWidth
                        step = 32.0f
                    } else if (samples < 6) {
                        top = maxWidth
                        range = top - minWidth
                    } else {
                        top = maxWidth
                        range = top - minWidth
                        step = 12.0f
                    }
                    // Steps of 1/32 of the range for samples 2–3, 1/16 for 4–5 and 1/12 from 6 on.
                    val growStep = range / step
                    val scale = widthScale
                    val shrinkStep = (top - floorWidth) / step / scale
                    result = min(
                        min(maxWidth, current + growStep / scale),
                        max(result, max(floorWidth, width - shrinkStep))
                    )
                    widthDelta = result - width
                }
                width = result
            }
        } else {
            // Without speed-based input, speed here is the smoothed pressure change from
            // addSegment.
            result = stepWidth(speed, length)
        }
        return result
    }

    override fun getPathInfo(): Shape {
        // A locked stroke is reported as a line drawn in ballPen mode.
        if (isDrawingLocked()) {
            pathInfo.figure = FigureType.line.value
            pathInfo.mode = PenType.ballPen.value
        }
        return pathInfo
    }

    companion object {
        /**
         * Returns two points straddling b, perpendicular to a's direction and delta apart; width
         * cancels out. Example: a (0,0)→(10,0), b (5,5), delta 4 gives (5,3) and (5,7).
         */
        fun calcControlPoints(
            a: PointPair,
            b: PointF,
            width: Float,
            delta: Float
        ): PointPair {
            val ax = a.firstPoint.x
            val ay = a.firstPoint.y
            val dx = a.secondPoint.x - ax
            val dy = a.secondPoint.y - ay

            val bx = b.x
            val by = b.y
            val cx = bx - ax
            val cy = by - ay

            val lenAB = sqrt(dx * dx + dy * dy)
            val lenAC = sqrt(cx * cx + cy * cy)

            // A zero-length chord or zero width returns b twice.
            if (lenAB == 0.0f) {
                return PointPair(PointF(bx, by), PointF(bx, by))
            }

            val projX = dx / lenAB * lenAC
            val projY = dy / lenAB * lenAC

            val projLen = sqrt(projX * projX + projY * projY)
            if (projLen == 0.0f || width == 0.0f) {
                return PointPair(PointF(bx, by), PointF(bx, by))
            }

            val nx = projX / projLen
            val ny = projY / projLen

            val scaledHalf = width / 2.0f

            // Offsets perpendicular to the projected direction
            val dirX = ny / width * scaledHalf * delta
            val dirY = nx / width * scaledHalf * delta

            val p0 = PointF(bx + dirX, by - dirY)
            val p1 = PointF(bx - dirX, by + dirY)
            val p2 = PointF(0f, 0f)
            val p3 = PointF(0f, 0f)

            return PointPair(p0, p1, p2, p3)
        }

        fun distance(a: PointF, b: PointF): Float {
            val dx = b.x - a.x
            val dy = b.y - a.y
            return sqrt(dx * dx + dy * dy)
        }

        /**
         * Keeps value within [1, maxWidth]; an infinite value from a zero distance becomes
         * maxWidth.
         */
        fun clampWidth(value: Float, maxWidth: Float): Float {
            return if (value < 1.0f) {
                1.0f
            } else if (value > maxWidth) {
                maxWidth
            } else {
                value
            }
        }
    }
}
