package app.drawing

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import annotation.Shape
import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing2.StrokePoint

/**
 * Draws a smoothed stroke through touch points, joining segment midpoints
 * with quadratic curves.
 */
class SmoothStrokeTool : StrokeBase() {

  /**
   * Both paints live in the companion, so every instance shares them and each construction
   * reconfigures them for all instances.
   */
  companion object {
    // Dash paint — dashed stroke with 12 px dash, 12 px gap; configured on every construction
    private val dashPaint: Paint = Paint()

    // Curve paint — solid, drawn beneath the preview stroke; configured on every construction
    private val curvePaint: Paint = Paint()
  }

  // ── Scaffolding ────────────────────────────────────────────────────────────

  private var strokePath: Path? = null

  /**
   * Three rolling slots: index 0 is the last emitted point, 1 the pending control, 2 the newest
   * touch.
   */
  private val anchors: ArrayList<PointF> = ArrayList()
  private val controlHandles: ArrayList<PointF> = ArrayList()

  /** Pre-fill 3 anchors / 3 controls (indices 0–2) and set up the shared paints. */
  init {
    // Inserting at index 0 on empty lists just fills three placeholders; the values are
    // overwritten before use.
    for (i in 0 until 3) {
      anchors.add(0, PointF(0f, 0f))
      controlHandles.add(0, PointF(0f, 0f))
    }
    dashPaint.apply {
      isAntiAlias = true
      strokeCap   = Paint.Cap.ROUND
      strokeJoin  = Paint.Join.ROUND
      color       = DrawingResources.lassoPenColor
      strokeWidth = ViewMetrics.density * 1.0f
      pathEffect  = DashPathEffect(floatArrayOf(12f, 12f), 0f)
      style       = Paint.Style.STROKE
    }
    curvePaint.apply {
      isAntiAlias = true
      strokeCap   = Paint.Cap.ROUND
      strokeJoin  = Paint.Join.ROUND
      color       = DrawingResources.lassoBgPenColor
      strokeWidth = ViewMetrics.density * 1.0f
      style       = Paint.Style.STROKE
    }
  }

  /** Current write index inside [anchors] / [controlHandles]. */
  private var cursor = 1

  // ── StrokeBase interface ───────────────────────────────────────────────────

  override fun commit() {
    strokePath = Path()
  }

  override fun onPointerDown(pressure: Float, point: PointF) {
    clearPoints()

    // Reset cursor and seed the first anchor
    cursor = 0
    // The same PointF instance is stored in both lists; later shifts reassign slots rather than
    // mutate points.
    controlHandles[cursor] = point
    anchors[cursor] = point
    pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))

    // Seed the solid path
    strokePath = Path().apply { moveTo(point.x, point.y) }
  }

  /**
   * Moves advance the curve the same way as pointer-up, recording the point as they go.
   */
  override fun onPointerMove(pressure: Float, point: PointF) {
    onPointerUp(pressure, point, null)
  }

  /**
   * A null strokePath turns every path call here into a no-op, but the point is still recorded.
   */
  override fun onPointerUp(pressure: Float, point: PointF, ctrlPt: PointF?) {
    // Advance cursor (cap at index 2 so anchors[0..2] are always valid)
    cursor = (cursor + 1).coerceAtMost(2)

    // Write into next slot
    controlHandles[cursor] = point
    anchors[cursor] = point
    pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))

    // With cursor capped at 2, state 2 always rewinds to 1, so each later point re-enters state 2.
    when (cursor) {
      // ── State 1: first segment — draw straight scaffold line ───────────────
      1 -> {
        // The lists always hold three entries, so this branch never runs and state 1 only stores
        // the point.
        if (controlHandles.size < 2) {
          // scaffold is built but never drawn or stored.
          val scaffold = Path().apply {
            moveTo(controlHandles[0].x, controlHandles[0].y)
            lineTo(controlHandles[1].x, controlHandles[1].y)
          }
          strokePath?.moveTo(controlHandles[0].x, controlHandles[0].y)
          strokePath?.lineTo(controlHandles[1].x, controlHandles[1].y)
        }
      }

      // ── State 2: chain third segment, advance scaffolds ───────────────────
      2 -> {
        // Returning here skips the slot shift and leaves cursor at 2, so the next point overwrites
        // slot 2.
        if (strokePath == null) return

        // Compute unit vectors along the last two anchor segments
        var dir01 = PointF(anchors[1].x - anchors[0].x, anchors[1].y - anchors[0].y)
        // Vectors shorter than 1 unit truncate to 0 and stay unnormalised, so the reversal test
        // below fails for them.
        if (dir01.length().toInt() != 0) {
          dir01 = PointF(dir01.x / dir01.length(), dir01.y / dir01.length())
        }

        var dir12 = PointF(anchors[2].x - anchors[1].x, anchors[2].y - anchors[1].y)
        if (dir12.length().toInt() != 0) {
          dir12 = PointF(dir12.x / dir12.length(), dir12.y / dir12.length())
        }

        // The dot product of two unit vectors is -1 only for an exact turn-back; e.g. (1,0) then
        // (-1,0) gives -1.
        val dot = dir01.x * dir12.x + dir01.y * dir12.y

        val midPt = midpoint(controlHandles[1], controlHandles[2])

        // ── Build the chained path ──
        val segment = Path()
        segment.moveTo(controlHandles[0].x, controlHandles[0].y)

        val firstMid = midpoint(controlHandles[0], controlHandles[1])
        segment.quadTo(
          controlHandles[0].x, controlHandles[0].y,
          firstMid.x, firstMid.y
        )
        segment.quadTo(
          controlHandles[1].x, controlHandles[1].y,
          midPt.x, midPt.y
        )

        // Integrate into the running solid path
        if (strokePath!!.isEmpty) {
          val earlyMid = midpoint(controlHandles[0], controlHandles[1])
          strokePath!!.moveTo(controlHandles[0].x, controlHandles[0].y)
          strokePath!!.quadTo(
            controlHandles[0].x, controlHandles[0].y,
            earlyMid.x, earlyMid.y
          )
        } else if (dot > -1.0001f && dot < -0.9999f) {
          // Straight reversal — start a fresh sub-path
          strokePath!!.moveTo(controlHandles[0].x, controlHandles[0].y)
        }

        // Ending at the midpoint of slots 1 and 2 keeps the joins smooth: slot 1 is the control,
        // e.g. (0,0),(10,0),(10,10) ends at (10,5).
        strokePath!!.quadTo(
          controlHandles[1].x, controlHandles[1].y,
          midPt.x, midPt.y
        )

        // ── Advance scaffolds ──
        controlHandles[0] = midPt
        controlHandles[1] = controlHandles[2]

        anchors[0] = anchors[1]
        anchors[1] = anchors[2]

        cursor = 1
      }
    }
  }

  /**
   * Replays [points] through the pointer handlers and returns the closed path,
   * or null when the last point is never reached.
   */
  fun buildClosedPath(points: ArrayList<PointF>): Path? {
    // An empty list gives finalIdx -1 and a single point gives finalIdx 0, where branch 0 wins;
    // both return null.
    val count = points.size
    val finalIdx = count - 1

    points.forEachIndexed { n, pt ->
      when (n) {
        0 -> onPointerDown(1f, PointF(pt.x, pt.y))
        finalIdx -> {
          // The last point is only recorded, not curved, so the path ends at the previous midpoint
          // before close() joins it to the start.
          pathInfo.points.add(StrokePoint(pt.x, pt.y, strokeScale))
          val built = buildPath()
          built.close()
          return built
        }
        else -> onPointerUp(1f, PointF(pt.x, pt.y), null)
      }
    }
    return null
  }

  override fun buildPath(): Path {
    if (strokePath == null) return Path()
    // Returns a copy, so closing or drawing it never alters strokePath.
    return Path().apply { addPath(strokePath!!) }
  }

  override fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) {
    drawWithLayer(pathInfo, canvas, pathInfo.strokeColor)
  }

  override fun drawWithLayer(pathInfo: Shape, canvas: Canvas, tint: Int) {
    val pts = pathInfo.points
    val ptList = ArrayList<PointF>()
    pts.forEach { ptList.add(PointF(it.x, it.y)) }
    // Replaying on a separate instance leaves this tool's live stroke state and pathInfo points
    // intact.
    val stroke = SmoothStrokeTool().buildClosedPath(ptList) ?: return
    canvas.drawPath(stroke, dashPaint)
  }

  override fun drawPreview(canvas: Canvas, paint: Paint) {
    val stroke = buildPath()
    canvas.drawPath(stroke, curvePaint)
    canvas.drawPath(stroke, paint)
  }

  override val strokeModel: Shape
    get() = pathInfo

  override val stylePaint: Paint
    get() = dashPaint
}
