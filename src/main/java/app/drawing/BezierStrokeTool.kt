/*
 * Turns pointer events into a growing Path. Each point enters a three-slot window, and once two
 * points follow the last curve end, a quadratic curve is appended and the window shifts back one
 * slot. When isDrawingLocked() is true, moves and ups after the first point go to the end-point
 * helpers, and buildPath returns buildLinePath() instead. The draw methods replay a stored Shape's
 * points through the same pointer handlers, so they overwrite this tool's path, window and
 * pathInfo points.
 */
package app.drawing

import stroke.RearrangedItem
import annotation.Shape
import app.control.AnnotationDashStyles
import app.drawing.model.FigureType
import app.drawing2.StrokePoint
import debug.DebugFlags
import geometry.GeometryUtils
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

/**
 * Interactive curve builder: joins touch points with quadratic curves through
 * segment midpoints, optionally showing a control line at the last point.
 */
class BezierStrokeTool : StrokeBase() {

  // ── Committed path state ──────────────────────────────────────────────────────

  private var path: Path? = null

  /**
   * Ends of the control handle line that buildPath appends. They are set only by an up event that
   * carries an offset, and cleared by every move and by clearPoints.
   */
  private var firstControl: PointF? = null
  private var secondControl: PointF? = null

  /**
   * anchorPoints keeps the raw points for the direction test. controlPoints feeds the curves and,
   * after each shift, holds the last curve's end midpoint in slot 0.
   */
  val anchorPoints: ArrayList<PointF> = ArrayList()
  val controlPoints: ArrayList<PointF> = ArrayList()

  /**
   * Slot of the newest point: 0 after startPath, never above 2, and set back to 1 once a curve is
   * appended.
   */
  private var pointIndex = 1

  /**
   * Multiplies the offset given with an up event; at 1.0 the handle ends exactly ctrlPt away from
   * the point.
   */
  private val scale = 1.0f

  var isSmooth = true

  /** Pre-fill 3 anchor / 3 control slots so indices 0–2 are available for tracking. */
  init {
    for (i in 0 until 3) {
      anchorPoints.add(0, PointF(0f, 0f))
      controlPoints.add(0, PointF(0f, 0f))
    }
  }

  // ── StrokeBase implementation ────────────────────────────────────────────────

  override val strokeModel: Shape
    get() {
      // Reading the model while locked also writes the line figure into pathInfo.
      if (isDrawingLocked()) {
        pathInfo.figure = FigureType.line.value
      }
      return pathInfo
    }

  override fun onPointerDown(pressure: Float, point: PointF) {
    // Drops the previous stroke's points and handle so a new press does not join the old stroke.
    clearPoints()

    if (isDrawingLocked()) {
      addStartPoints(point)
    } else {
      startPath(point)
    }
  }

  override fun onPointerMove(pressure: Float, point: PointF) {
    firstControl = null
    secondControl = null

    // Locked mode edits only the end point once at least two points exist; before that, the move
    // is added as a curve point.
    if (isDrawingLocked() && pathInfo.points.size > 1) {
      updateEndPoint(point)
    } else {
      // Moves pass endCurve true, so the appended curve runs to the new point itself rather than
      // to a midpoint.
      addPoint(point, null, true)
    }
  }

  override fun onPointerUp(pressure: Float, point: PointF, ctrlPt: PointF?) {
    if (isDrawingLocked() && pathInfo.points.size > 1) {
      refreshEndPoint(point)
    } else {
      addPoint(point, ctrlPt, false)
    }
  }

  override fun isRearrangeAllowed(rearranged: ArrayList<RearrangedItem>): Boolean {
    // Fewer than three entries, or a shape that is not free drawable, is refused before any state
    // is cleared.
    if (rearranged.size < 3) return false
    if (!isFreeDrawable()) return false

    val debugPoints = ArrayList<PointF>()
    if (DebugFlags.enabled) {
      pathInfo.points.forEach { debugPoints.add(PointF(it.x, it.y)) }
    }

    // The path is rebuilt in the new order. For four entries, entry 0 starts the path, entries 1
    // and 2 are added, and entry 3 is skipped, so the last point is not stored.
    clearPoints()

    val total = rearranged.size
    var n = 0
    for (entry in rearranged) {
      val ctrl = entry.point
      if (DebugFlags.enabled) {
        val match = debugPoints.findLast { it.x == ctrl.x && it.y == ctrl.y }
        if (match != null) debugPoints.remove(match)
      }
      when (n) {
        0 -> startPath(PointF(ctrl.x, ctrl.y))
        (total - 1) -> { /* last point skipped */ }
        else -> addPoint(PointF(ctrl.x, ctrl.y), null, false)
      }
      n++
    }

    // With debug on, stores the old points that no rearranged entry matched by exact coordinates;
    // each entry removes at most one match.
    if (DebugFlags.enabled) debugPointsFirst.add(debugPoints.toList())
    return true
  }

  private fun startPath(screenPt: PointF) {
    pointIndex = 0
    // The same PointF object fills slot 0 of both windows.
    controlPoints[pointIndex] = screenPt
    anchorPoints[pointIndex] = screenPt
    pathInfo.points.add(StrokePoint(screenPt.x, screenPt.y, strokeScale))
    path = Path().also { it.moveTo(screenPt.x, screenPt.y) }
  }

  private fun addPoint(screenPt: PointF, ctrlPt: PointF?, endCurve: Boolean) {
    // Capping at 2 keeps writes inside the three pre-filled slots.
    pointIndex = (pointIndex + 1).coerceAtMost(2)

    controlPoints[pointIndex] = screenPt
    anchorPoints[pointIndex] = screenPt
    pathInfo.points.add(StrokePoint(screenPt.x, screenPt.y, strokeScale))

    if (ctrlPt == null) {
      firstControl = null
      secondControl = null
    } else {
      firstControl = PointF(screenPt.x, screenPt.y)
      secondControl = PointF(screenPt.x + ctrlPt.x * scale, screenPt.y + ctrlPt.y * scale)
    }

    when (pointIndex) {
      1 -> {
        if (controlPoints.size < 2 && path != null) {
          path!!.moveTo(controlPoints[0].x, controlPoints[0].y)
          path!!.lineTo(controlPoints[1].x, controlPoints[1].y)
        }
      }

      2 -> {
        if (path == null) return

        var seg01 = PointF(anchorPoints[1].x - anchorPoints[0].x, anchorPoints[1].y - anchorPoints[0].y)
        // Lengths under one pixel truncate to 0 and stay unnormalized, so tiny moves give a small
        // dot product and never count as a reversal.
        if (seg01.length().toInt() != 0) seg01 = PointF(seg01.x / seg01.length(), seg01.y / seg01.length())

        var seg12 = PointF(anchorPoints[2].x - anchorPoints[1].x, anchorPoints[2].y - anchorPoints[1].y)
        if (seg12.length().toInt() != 0) seg12 = PointF(seg12.x / seg12.length(), seg12.y / seg12.length())

        // Example: points (0,0), (10,0), (20,10) give unit vectors (1,0) and about (0.707,0.707),
        // so the dot product is about 0.707. The curve then goes with control (10,0) to midpoint
        // (15,5).
        val dotProduct = seg01.x * seg12.x + seg01.y * seg12.y
        val midPoint = midpoint(controlPoints[1], controlPoints[2])

        // An empty path, as after commit, first gets a lead-in from slot 0 to the midpoint of
        // slots 0 and 1.
        if (path!!.isEmpty) {
          val mid01 = midpoint(controlPoints[0], controlPoints[1])
          path!!.moveTo(controlPoints[0].x, controlPoints[0].y)
          path!!.quadTo(controlPoints[0].x, controlPoints[0].y, mid01.x, mid01.y)
        } else if (dotProduct > -1.0001f && dotProduct < -0.9999f) {
          path!!.moveTo(controlPoints[0].x, controlPoints[0].y)
        }

        if (endCurve) {
          path!!.quadTo(controlPoints[1].x, controlPoints[1].y, controlPoints[2].x, controlPoints[2].y)
        } else {
          path!!.quadTo(controlPoints[1].x, controlPoints[1].y, midPoint.x, midPoint.y)
        }

        // Shifting the window makes the midpoint the start of the next curve and frees slot 2 for
        // the next point.
        controlPoints[0] = midPoint
        controlPoints[1] = controlPoints[2]
        anchorPoints[0] = anchorPoints[1]
        anchorPoints[1] = anchorPoints[2]
        pointIndex = 1
      }
    }
  }

  override fun clearPoints() {
    // Also drops the handle so it is not drawn with the next stroke.
    super.clearPoints()
    firstControl = null
    secondControl = null
  }

  override fun commit() {
    // The next curve then sees an empty path and redraws its lead-in from slot 0.
    path = Path()
  }

  override fun buildPath(): Path {
    // Locked tools and line shapes skip the curve path entirely.
    if (isDrawingLocked() || pathInfo.isLine) {
      return buildLinePath()
    }

    if (path == null) return Path()

    // Building on a copy keeps the handle line out of the running path.
    val result = Path().apply { addPath(path!!) }
    if (firstControl != null && secondControl != null) {
      val ctrlLine = Path().apply {
        moveTo(firstControl!!.x, firstControl!!.y)
        lineTo(secondControl!!.x, secondControl!!.y)
      }
      result.addPath(ctrlLine)
    }
    return result
  }

  override fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) =
    drawWithLayer(pathInfo, canvas, pathInfo.strokeColor)

  override fun drawWithLayer(pathInfo: Shape, canvas: Canvas, tint: Int) =
    drawWithPaint(pathInfo, canvas, Paint(), tint)

  /**
   * Applies the shape's dash cap, dash effect, width and tint to the given paint before drawing.
   */
  override fun drawWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, tint: Int) {
    paint.isAntiAlias = true
    paint.strokeCap = AnnotationDashStyles.dashCap(pathInfo.dashType)
    paint.strokeJoin = Paint.Join.ROUND
    paint.style = Paint.Style.STROKE
    paint.color = tint
    paint.strokeWidth = pathInfo.firstWidth
    paint.pathEffect = AnnotationDashStyles.dashEffect(pathInfo.dashType, pathInfo.firstWidth)

    val hasFewPts = pathInfo.points.size == 2
    // Shapes whose isNoneFigure is false, or with exactly two points, go to drawFreeStroke; the
    // rest are replayed as curves.
    if (!pathInfo.isNoneFigure || hasFewPts) {
      drawFreeStroke(pathInfo, canvas, paint)
      return
    }

    // In the replay, the first point presses, middle points go up with no handle, and the last
    // point moves so the curve reaches it. A single point only presses and draws nothing, and zero
    // points draw nothing.
    val endIndex = pathInfo.points.size - 1
    var n = 0
    for (pt in pathInfo.points) {
      val screenPt = PointF(pt.x, pt.y)
      when (n) {
        0 -> onPointerDown(1f, screenPt)
        endIndex -> {
          onPointerMove(1f, screenPt)
          val seg = buildPath()
          // Rotated square highlighters turn about the centre of their points' bounds, with the
          // angle converted from radians to degrees.
          if (pathInfo.isHighlighterSquare && pathInfo.rotate != 0.0) {
            canvas.save()
            val bounds = GeometryUtils.boundsOfPointList(pathInfo.points)
            canvas.rotate(GeometryUtils.radiansToDegrees(pathInfo.rotate), bounds.centerX(), bounds.centerY())
            canvas.drawPath(seg, paint)
            canvas.restore()
          } else {
            canvas.drawPath(seg, paint)
          }
        }
        else -> onPointerUp(1f, screenPt, null)
      }
      n++
    }
  }

  override fun drawSelection(
    pathInfo: Shape,
    canvas: Canvas,
    paint: Paint,
    tint: Int,
    angle: Double,
    selectionRect: RectF
  ) {
    paint.isAntiAlias = true
    paint.strokeCap = AnnotationDashStyles.dashCap(pathInfo.dashType)
    paint.strokeJoin = Paint.Join.ROUND
    paint.style = Paint.Style.STROKE
    paint.color = tint
    paint.strokeWidth = pathInfo.firstWidth
    paint.pathEffect = AnnotationDashStyles.dashEffect(pathInfo.dashType, pathInfo.firstWidth)

    val hasFewPts = pathInfo.points.size == 2
    // Unlike drawWithPaint, the free-stroke branch here is also turned by the selection angle
    // about the selection rectangle's centre.
    if (!pathInfo.isNoneFigure || hasFewPts) {
      canvas.save()
      canvas.rotate(angle.toFloat(), selectionRect.centerX(), selectionRect.centerY())
      drawFreeStroke(pathInfo, canvas, paint)
      canvas.restore()
      return
    }

    val endIndex = pathInfo.points.size - 1
    var n = 0
    for (pt in pathInfo.points) {
      val screenPt = PointF(pt.x, pt.y)
      when (n) {
        0 -> onPointerDown(1f, screenPt)
        endIndex -> {
          onPointerMove(1f, screenPt)
          val seg = buildPath()
          // Rotation is skipped for a zero angle.
          if (angle != 0.0) {
            canvas.save()
            canvas.rotate(angle.toFloat(), selectionRect.centerX(), selectionRect.centerY())
            canvas.drawPath(seg, paint)
            canvas.restore()
          } else {
            canvas.drawPath(seg, paint)
          }
        }
        else -> onPointerUp(1f, screenPt, null)
      }
      n++
    }
  }

  override fun drawPreview(canvas: Canvas, paint: Paint) {
    // Cap and effect are saved so they can be put back on the caller's paint.
    val savedCap = paint.strokeCap
    val savedFx = paint.pathEffect
    paint.strokeCap = AnnotationDashStyles.dashCap(pathInfo.dashType)
    paint.pathEffect = AnnotationDashStyles.dashEffect(pathInfo.dashType, pathInfo.firstWidth)

    // Restores cap and effect before returning, so the dash settings do not stay on the caller's
    // paint.
    if (!isSmooth) {
      super.drawPreview(canvas, paint)
      paint.strokeCap = savedCap
      paint.pathEffect = savedFx
      return
    }

    val path = buildPath()
    val ptsCopy = getPathPointsCopy()

    // Curves stop at midpoints, so with more than three points a straight piece is added from the
    // midpoint of the last two points to the last one. For example, (10,0) and (20,0) give a line
    // from (15,0) to (20,0).
    if (ptsCopy.size > 3) {
      val pathCopy = Path().also { it.addPath(path) }
      val lastIdx = ptsCopy.lastIndex
      val secondLast = ptsCopy.getOrNull(lastIdx - 1)
      val lastPt = ptsCopy.getOrNull(lastIdx)

      if (secondLast != null && lastPt != null) {
        // Equal last points add nothing, since their midpoint would be the point itself.
        if (!secondLast.equals(lastPt)) {
          val mid = midpoint(secondLast, lastPt)
          pathCopy.moveTo(mid.x, mid.y)
          pathCopy.lineTo(lastPt.x, lastPt.y)
        }
        canvas.drawPath(pathCopy, paint)
      } else {
        canvas.drawPath(path, paint)
      }
    } else {
      canvas.drawPath(path, paint)
    }

    paint.strokeCap = savedCap
    paint.pathEffect = savedFx

    // Debug points are drawn with the restored paint.
    if (DebugFlags.enabled) drawDebugPoints(canvas, paint)
  }
}
