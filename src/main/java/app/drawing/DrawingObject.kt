/*
 * Turns pointer input into stored shape points and renders those points onto Android canvases in
 * several styles. Input arrives through configure, addStartPoints, updateEndPoint and
 * finishPoints, which fill pathInfo and may later copy its points into shapeInfo. The flags
 * finished, snapToAxis and shapeEdited decide through isDrawingLocked whether free drawing and
 * low-latency rendering are allowed. Rendering dispatches on the shape type to the companion
 * helpers, which build a Path and draw it with drawStyledPath or plain stroking. Global settings
 * from ConfigManager, PenManager and StrokeSampler are read on each call rather than cached.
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
import android.graphics.Xfermode
import android.util.Log
import annotation.DrawingShape
import annotation.Shape
import app.control.ViewMetrics
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import app.drawing2.StrokePoint
import app.grid.ShapeDetector
import app.grid.cellSize
import app.grid.recognize
import app.grid.shapeMode
import app.input.StrokeSampler
import app.settings.ConfigManager
import screen.ScreenCache
import stroke.RearrangedItem
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView
import debug.DebugFlags
import geometry.GeometryUtils
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import writing.pen.PenManager

/**
 * Base for drawing tools; the pointer callbacks, commit and buildPath throw here, so a subclass
 * that receives input or previews must override them.
 */
open class DrawingObject {

    /**
     * Together with snapToAxis, locks free drawing until the shape is finished; set true by
     * finishPoints for pen tools.
     */
    var finished = false
    var snapToAxis = false
    /**
     * Set by every finishPoints call; while StrokeSampler.isForced is on, this locks drawing.
     */
    var shapeEdited = false
    /**
     * Width written into every StrokePoint this class creates, replacing any width the input
     * carried.
     */
    var strokeScale = 1.0f
    var shapeType: ShapeType = ShapeType.shape // Default type
    @JvmField
    var pathInfo: Shape = Shape(AnnotationType.drawingBallPen)
    @JvmField
    var shapeInfo: DrawingShape = DrawingShape(AnnotationType.shape) // used for shape
    /**
     * Point lists drawn in blue by drawDebugPoints; debugPointsSecond is drawn in red.
     */
    val debugPointsFirst = ArrayList<List<PointF>>()
    val debugPointsSecond = ArrayList<List<PointF>>()


    /**
     * Returns new PointF objects carrying only x and y, so changing the copies never touches
     * pathInfo and point widths are dropped.
     */
    fun getPathPointsCopy(): ArrayList<PointF> {
        val copy = ArrayList<PointF>()
        pathInfo.points.forEach { point2 ->
            copy.add(PointF(point2.x, point2.y))
        }
        return copy
    }

    open fun hasPathPoints(): Boolean {
        return pathInfo.points.isNotEmpty()
    }

    /**
     * Low latency needs every check to pass: the setting is on, the surface is supported, drawing
     * is not locked, the tool is not a SmoothStrokeTool, and the line is solid.
     */
    open fun canUseLowLatency(): Boolean {
        if (!ConfigManager.isLowLatencyEnabled()) return false
        if (!LowLatencySurfaceView.isSupported()) return false
        if (isDrawingLocked()) return false
        if (this is SmoothStrokeTool) return false
        return (pathInfo.dashType == LineStyle.LINE.value) && !pathInfo.isDashed()
    }

    companion object {
        /**
         * Snaps the segment to horizontal or vertical when it is within 5 degrees of that axis
         * (ratio below tan 5° ≈ 0.0875). Example: from (0,0) to (100,5) gives dy/dx = 0.05, so
         * to.y becomes 0. Only `to` is moved. When both points coincide, 0/0 is NaN, the
         * comparison fails and nothing changes.
         */
        fun snapPointsToAxis(from: PointF, to: PointF) {
            val snapAngle = 5.0f
            val threshold = Math.tan(snapAngle * Math.PI / 180)
            val dx = abs(from.x - to.x)
            val dy = abs(from.y - to.y)
            if (dx > dy) {
                if (dy / dx < threshold) {
                    from.y = from.y
                    to.y = from.y
                }
            } else {
                if (dx / dy < threshold) {
                    from.x = from.x
                    to.x = from.x
                }
            }
        }

        /**
         * Draws a quadratic curve from the first to the last point. The stored control point is a
         * point the curve should pass through, so it is converted to the Bézier control P = 2C −
         * (S+E)/2; at t = 0.5 the curve then hits C exactly. Example: S(0,0), E(10,0), C(5,5)
         * gives P(5,10), and B(0.5) = (5,5). With no control point a straight line is drawn.
         */
        fun drawCurve(canvas: Canvas, paint: Paint, pathInfo: DrawingShape) {
            val start = pathInfo.points.getOrNull(0) ?: return
            val end = pathInfo.points.lastOrNull() ?: return
            val control = pathInfo.controlPoints.firstOrNull()
            val path = Path()
            path.moveTo(start.x, start.y)
            if (control != null) {
                val controlP = control.run {
                    PointF(2.0f * x - ((start.x + end.x) / 2.0f), 2.0f * y - ((start.y + end.y) / 2.0f))
                }
                path.quadTo(controlP.x, controlP.y, end.x, end.y)
            } else {
                path.lineTo(end.x, end.y)
            }
            canvas.drawPath(path, paint)
            return
        }

        /**
         * Picks the paint style from the colors: fillColor 0 draws outline only; a fill that
         * differs from the stroke gets a fill pass plus a separate outline pass; equal colors are
         * drawn once with FILL_AND_STROKE. When isCurrentGroupStroke is true the paint's existing
         * color is kept instead of the given colors. The paint's style and color stay changed
         * after the call.
         */
        fun drawStyledPath(
            canvas: Canvas,
            path: Path,
            strokeColor: Int,
            fillColor: Int,
            context: Paint,
            isCurrentGroupStroke: Boolean,
            skipFillLayer: Boolean,
        ) {
            var action = strokeColor
            if (fillColor == 0) {
                context.style = Paint.Style.STROKE
                if (isCurrentGroupStroke) {
                    action = context.color
                }
            } else if (action != fillColor) {
                if (!skipFillLayer) {
                    // Fill on a separate layer, then clear the stroke area so the outline does not blend with the fill
                    val rect = RectF()
                    path.computeBounds(rect, true)
                    // The layer is bounded by the path and restored through the paint, so the fill
                    // and the cleared stroke band are composited together when restore runs.
                    canvas.saveLayer(rect, context)
                    context.style = Paint.Style.FILL
                    context.color = if (isCurrentGroupStroke) {
                        context.color
                    } else {
                        fillColor
                    }
                    canvas.drawPath(path, context)
                    context.style = Paint.Style.STROKE
                    context.color = if (isCurrentGroupStroke) {
                        context.color
                    } else {
                        action
                    }
                    // CLEAR erases the fill under the stroke band inside the layer, leaving a
                    // transparent outline area for the final stroke pass to draw into.
                    context.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    canvas.drawPath(path, context)
                    context.xfermode = null as Xfermode?
                    canvas.restore()
                }
                // Runs even when skipFillLayer is true, so in that case only the outline is drawn
                // and the fill is left out.
                context.style = Paint.Style.STROKE
                if (isCurrentGroupStroke) {
                    action = context.color
                }
            } else {
                context.style = Paint.Style.FILL_AND_STROKE
                if (isCurrentGroupStroke) {
                    action = context.color
                }
            }
            context.color = action
            canvas.drawPath(path, context)
        }

        /**
         * Forwards to drawStyledPath with skipFillLayer false, so a differing fill always gets its
         * own layer.
         */
        fun drawPathWithOptions(
            drawingObject: DrawingObject,
            canvas: Canvas,
            path: Path,
            strokeColor: Int,
            fillColor: Int,
            context: Paint,
            isCurrentGroupStroke: Boolean,
        ) {
            drawStyledPath(canvas, path, strokeColor, fillColor, context, isCurrentGroupStroke, false)
        }


        /**
         * Runs the recognizer on the shape's points and draws the matching figure; a null
         * recognizer result draws nothing. Most figures are rebuilt from the original stroke
         * points, and only short polylines use the recognized points.
         */
        fun drawRecognizedShape(
            canvas: Canvas,
            paint: Paint,
            pathInfo: DrawingShape
        ) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = pathInfo.lastPointSize
            val points = pathInfo.points.map { PointF(it.x, it.y) }
            // ShapeDetector.tolerance and the global shapeMode are overwritten for this call. The
            // saved values are written back once recognition finishes.
            val saveDesity = ShapeDetector.tolerance
            val savedCellSize = cellSize
            val savedShapeMode = shapeMode
            // recognize reads these globals, so the shape's own type and point size must be in
            // place before the call; the finally block restores them even if recognition throws.
            shapeMode = pathInfo.shapeType
            ShapeDetector.tolerance = pathInfo.lastPointSize
            val shape = try {
                recognize(ArrayList(points))
            } finally {
                shapeMode = savedShapeMode
                ShapeDetector.tolerance = saveDesity
            } ?: return
            val figure = shape.path.value
            var pathP: Path? = null
            val strokePoints = pathInfo.points
            val transPoints = shape.points

            when (figure) {
                FigureType.line.value -> {
                    pathP = pathInfo.createLinePath(strokePoints)
                }
                FigureType.triangle.value -> pathP = pathInfo.createPolygonPath(strokePoints)
                FigureType.rectangle.value -> pathP = pathInfo.createRectPath(strokePoints)
                FigureType.rhombus.value -> pathP = pathInfo.createPolygonPath(strokePoints)
                FigureType.polyline.value -> {
                    // Recognized polylines of at most four points become a single quadratic: one
                    // inner point is the pass-through point, two use their midpoint, three use
                    // their centroid, and none gives a straight line.
                    if (transPoints.size > 4) {
                        pathP = pathInfo.createPolylinePath(strokePoints)
                    } else {
                        val start = transPoints.firstOrNull()
                        val end = transPoints.lastOrNull()
                        var control: PointF? = null
                        if (start != null && end != null) {
                            val innerList = transPoints.slice(1 until transPoints.size - 1)
                            when (innerList.size) {
                                1 -> control = innerList.singleOrNull()
                                2 -> control = PointF((innerList[0].x + innerList[1].x) / 2f, (innerList[0].y + innerList[1].y) / 2f)
                                3 -> control = PointF((innerList[0].x + innerList[1].x + innerList[2].x) / 3f, (innerList[0].y + innerList[1].y + innerList[2].y) / 3f)
                            }

                            val path = Path()
                            path.moveTo(start.x, start.y)

                            if (control != null) {
                                val controlP =
                                    control.run { PointF(2.0f * x - ((start.x + end.x) / 2.0f), 2.0f * y - ((start.y + end.y) / 2.0f)) }
                                path.quadTo(controlP.x, controlP.y, end.x, end.y)
                            } else {
                                path.lineTo(end.x, end.y)
                            }
                            pathP = path
                        }
                    }
                }
                FigureType.polygon.value -> pathP = pathInfo.createPolygonPath(strokePoints)
                FigureType.ellipse.value -> pathP = pathInfo.createOvalPath(strokePoints)
                else -> {
                    // FigureType.none falls back silently; any other unhandled figure is logged
                    // before falling back to a line for two points or a polyline otherwise.
                    if (figure != FigureType.none.value) {
                        Log.w("createShapePath", "Wrong Shape")
                    }
                    pathP = if (strokePoints.size == 2) pathInfo.createLinePath(strokePoints) else pathInfo.createPolylinePath(strokePoints)
                }
            }
            if (pathP == null) return

            canvas.drawPath(pathP, paint)

            return
        }

        /**
         * Strokes the path the Shape builds for its own figure at firstWidth; if no path is built,
         * nothing is drawn.
         */
        fun drawFreeStroke(pathInfo: Shape, canvas: Canvas, paint: Paint) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = pathInfo.firstWidth
            val path = pathInfo.createShapePath(pathInfo.figure, pathInfo.points) ?: return

            canvas.drawPath(path, paint)
        }

        fun midpoint(lhs: PointF, rhs: PointF): PointF {
            return PointF((lhs.x + rhs.x) / 2f, (lhs.y + rhs.y) / 2f)
        }
    }

    fun isFreeformOrCurve(): Boolean {
        return shapeType == ShapeType.freeformpolygon || shapeType == ShapeType.curve
    }

    /**
     * SmoothStrokeTool is never locked; other tools are locked while axis snapping is pending on
     * an unfinished shape, or after an edit while sampling is forced.
     */
    fun isDrawingLocked(): Boolean {
        if (this is SmoothStrokeTool) return false
        return (snapToAxis && !finished) || (shapeEdited && StrokeSampler.isForced)
    }

    /**
     * Adds the same point twice so index 0 is the fixed anchor and index 1 is the end that
     * updateEndPoint and refreshEndPoint overwrite.
     */
    fun addStartPoints(point: PointF) {
        pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
        pathInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
    }

    /**
     * Requires at least two points, as addStartPoints leaves them; otherwise the write to index 1
     * fails. With axis snapping on, only the end point is snapped against the start; the start
     * point stays as stored.
     */
    fun updateEndPoint(point: PointF) {
        val start = pathInfo.points.getOrNull(0)
        if (ConfigManager.isSnapToAxisEnabled() && start != null) {
            val a = PointF(start.x, start.y)
            val b = PointF(point.x, point.y)
            snapPointsToAxis(a, b)
            pathInfo.points[1] = StrokePoint(b.x, b.y, strokeScale)
        } else {
            pathInfo.points[1] = StrokePoint(point.x, point.y, strokeScale)
        }
    }

    /**
     * Same steps as updateEndPoint, with the same two-point requirement.
     */
    fun refreshEndPoint(point: PointF) {
        val start = pathInfo.points.getOrNull(0)
        if (ConfigManager.isSnapToAxisEnabled() && start != null) {
            val a = PointF(start.x, start.y)
            val b = PointF(point.x, point.y)
            snapPointsToAxis(a, b)
            pathInfo.points[1] = StrokePoint(b.x, b.y, strokeScale)
        } else {
            pathInfo.points[1] = StrokePoint(point.x, point.y, strokeScale)
        }
    }

    open fun onPointerDown(pressure: Float, coord: PointF) {
        throw NullPointerException()
    }

    open fun onPointerMove(pressure: Float, coord: PointF) {
        throw NullPointerException()
    }

    open fun onPointerUp(pressure: Float, downCoord: PointF, upCoord: PointF?) {
        throw NullPointerException()
    }

    open fun isRearrangeAllowed(rearranged: ArrayList<RearrangedItem>): Boolean {
        return true
    }

    /**
     * Resets pathInfo to a new Shape whose type and mode come from the tool mode, then stores
     * colors, scale and flags; shapeInfo and debug lists are left as they are.
     */
    fun configure(penToolMode: ToolMode, fillColor: Int, snapToAxis: Boolean, finished: Boolean, shapeMode: ShapeType, strokeColor: Int, strokeScale: Float) {

        val mode = penToolMode.toDrawingObjType()
        this.pathInfo = Shape(mode)

        this.pathInfo.mode = penToolMode.toDrawingMode().value
        this.pathInfo.fillColor = fillColor
        this.pathInfo.strokeColor = strokeColor
        this.strokeScale = strokeScale
        this.finished = finished
        this.shapeType = shapeMode
        this.snapToAxis = snapToAxis
    }

    /**
     * For plain pen and highlighter tools without fill and without forced sampling, the raw points
     * are appended to shapeInfo and the shape is marked finished. Any other case collapses
     * pathInfo to its first and last points at strokeScale, so a drawn stroke becomes a two-point
     * shape; with no points nothing changes. Both cases set shapeEdited.
     */
    fun finishPoints() {
        if (!StrokeSampler.isForced && (PenManager.currentToolMode == ToolMode.toolMode_ballPen ||
                    PenManager.currentToolMode == ToolMode.toolMode_fountain ||
                    PenManager.currentToolMode == ToolMode.toolMode_pencil ||
                    PenManager.currentToolMode == ToolMode.toolMode_highlighter_squre ||
                    PenManager.currentToolMode == ToolMode.toolMode_highlighter) &&
            !PenManager.fillEnabled && !StrokeSampler.isForced
        ) {

            shapeInfo.points.addAll(pathInfo.points)
            finished = true

        } else {

            val pstdp = pathInfo.points.firstOrNull()
            val pendp = pathInfo.points.lastOrNull()

            if (pstdp != null && pendp != null) {
                pathInfo.points.clear()
                pathInfo.points.add(StrokePoint(pstdp.x, pstdp.y, strokeScale))
                pathInfo.points.add(StrokePoint(pendp.x, pendp.y, strokeScale))
            }
        }

        this.shapeEdited=true
    }


    fun isFreeDrawable(): Boolean = !isDrawingLocked()

    open fun clearPoints() {
        pathInfo.points.clear()
    }

    open fun commit() {
        throw NullPointerException()
    }

    /**
     * Builds a segment between the first two points only; with fewer than two points the returned
     * path is empty.
     */
    fun buildLinePath(): Path {
        val path = Path()
        if (pathInfo.points.size > 1) {
            path.moveTo(pathInfo.points[0].x, pathInfo.points[0].y)
            path.lineTo(pathInfo.points[1].x, pathInfo.points[1].y)
        }
        return Path().apply { addPath(path) }
    }

    open fun buildPath(): Path {
        throw NullPointerException()
    }

    /**
     * Opaque colors and non-highlighter modes go through drawToScreen. Translucent highlighter
     * strokes go to the separate highlight canvas with LIGHTEN for gray colors and DARKEN
     * otherwise, so overlaps keep the lighter or darker channel value instead of stacking alpha.
     * If that canvas is absent, nothing is drawn.
     */
    fun drawHighlight(pathInfo: Shape, screenCache: ScreenCache) {
        if (pathInfo.mode != PenType.highlighter_squre.value && pathInfo.mode != PenType.highlighter.value) {
            drawToScreen(pathInfo, screenCache)
            return
        }
        val markerHalfWidth = ViewMetrics.markerHalfWidth
        val isOpaque = ViewMetrics.isOpaque(pathInfo.strokeColor)
        if (isOpaque) {
            drawToScreen(pathInfo, screenCache)
            return
        }
        // This paint carries only the blend mode; the stroke color is passed to drawWithPaint
        // separately.
        val color = Paint()
        val isGray = ViewMetrics.isGray(pathInfo.strokeColor)
        color.xfermode = if (isGray) {
            PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
        } else {
            PorterDuffXfermode(PorterDuff.Mode.DARKEN)
        }
        val canvas2 = screenCache.highlightCanvas()
        if (canvas2 != null) {
            drawWithPaint(pathInfo, canvas2, color, pathInfo.strokeColor)
        }
    }

    open fun drawOnCanvas(pathInfo: Shape, canvas: Canvas) {
    }

    open fun drawWithLayer(pathInfo: Shape, canvas: Canvas, layer: Int) {
    }

    open fun drawWithPaint(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int) {
    }

    open fun getPaint(): Paint? {
        return null
    }

    open fun drawSelection(pathInfo: Shape, canvas: Canvas, paint: Paint, color: Int, rSize: Double, selectionRect: RectF) {
    }

    open fun drawShapeOnCanvas(pathInfo: DrawingShape, canvas: Canvas) {
    }

    /**
     * The main canvas must exist even for masking modes, which then draw on the masking canvas; if
     * either needed canvas is null, nothing is drawn.
     */
    fun drawToScreen(pathInfo: Shape, screenCache: ScreenCache) {
        val ca = screenCache.canvas ?: return
        val canvas = (if (pathInfo.mode == AnnotationType.masking.value || pathInfo.mode == AnnotationType.annotationMasking.value) {
            screenCache.maskingCanvas
        } else {
            ca
        }) ?: return
        drawOnCanvas(pathInfo, canvas)
    }

    fun drawShapeToScreen(pathInfo: DrawingShape, screenCache: ScreenCache) {
        val canvas = screenCache.canvas ?: return
        drawShapeOnCanvas(pathInfo, canvas)
    }

    /**
     * Sets stroke style and width from lastPointSize, then builds a path by shape type; empty
     * point lists draw nothing. Closed shapes go through drawPathWithOptions or drawStyledPath so
     * fill color applies, while lines, curves and arrows are only stroked. Unknown types fall back
     * to recognition.
     */
    fun drawShape(canvas: Canvas, paint: Paint, pathInfo: DrawingShape, isCurrentGroupStroke: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = pathInfo.lastPointSize

        if (pathInfo.points.isEmpty()) return

        when (pathInfo.shapeType) {
            ShapeType.shape.value -> drawRecognizedShape(canvas, paint, pathInfo)

            ShapeType.polylinecurve.value -> {

                // The path starts at the first raw point and then joins each interpolated point in
                // order; a null or empty interpolation draws nothing.
                val twoD = GeometryUtils.interpolateCurve(pathInfo.points)
                twoD?.let {
                    if (twoD.isEmpty()) return

                    val path = Path()
                    path.moveTo(pathInfo.points[0].x, pathInfo.points[0].y)
                    path.lineTo(twoD[0].x, twoD[0].y)

                    val va = twoD.size

                    for ( i in 1 until va) {
                        val point= twoD[i]
                        path.lineTo(point.x, point.y)
                    }

                    canvas.drawPath(path, paint)
                }
            }

            ShapeType.polyline.value -> {

                val start = pathInfo.points.getOrNull(0) ?: return
                val end = pathInfo.points.lastOrNull() ?: return

                // The slice covers every point, so the path visits start, all points, then end
                // again, giving zero-length segments at both ends.
                val middlePoints = pathInfo.points.slice(0..pathInfo.points.size - 1) ?: return

                val path = Path()
                path.moveTo(start.x, start.y)

                middlePoints.forEach { point ->
                    path.lineTo(point.x, point.y)
                }

                path.lineTo(end.x, end.y)

                paint.style = Paint.Style.STROKE
                canvas.drawPath(path, paint)
            }
            ShapeType.arrow.value -> {
                val start = pathInfo.points.firstOrNull() ?: return
                val end = pathInfo.points.lastOrNull() ?: return

                // The head size is twice the first point's width. The base lies headSize back from
                // the tip along the line, and each barb ends headSize to the side of the base.
                // Example: start (0,0), end (100,0), width 5 gives headSize 10, base (90,0), barbs
                // to (90,−10) and (90,10), each at 45 degrees.
                val headSize = (start.width * 2f)

                val dx = end.x - start.x
                val dy = end.y - start.y
                val length = sqrt((dx * dx + dy * dy).toDouble())

                val arrowBaseX = end.x - headSize * (dx / length)
                val arrowBaseY = end.y - headSize * (dy / length)

                val leftPoint = PointF(
                    (arrowBaseX + headSize * (dy / length)).toFloat(),
                    (arrowBaseY - headSize * (dx / length)).toFloat()
                )
                val rightPoint = PointF(
                    (arrowBaseX - headSize * (dy / length)).toFloat(),
                    (arrowBaseY + headSize * (dx / length)).toFloat()
                )

                val path = Path().apply {
                    moveTo(start.x, start.y)
                    lineTo(end.x, end.y)
                    moveTo(arrowBaseX.toFloat(), arrowBaseY.toFloat())
                    moveTo(end.x, end.y)
                    lineTo(leftPoint.x, leftPoint.y)
                    moveTo(end.x, end.y)
                    lineTo(rightPoint.x, rightPoint.y)
                }

                paint.style = Paint.Style.STROKE
                canvas.drawPath(path, paint)
            }

            ShapeType.line.value, ShapeType.curve.value -> drawCurve(canvas, paint, pathInfo)

            ShapeType.rectangle.value -> {

                val start = pathInfo.points.getOrNull(0) ?: return
                val end = pathInfo.points.lastOrNull() ?: return
                val startPointF = start.toPointF()
                val endPointF = end.toPointF()

                // The first and last points are treated as opposite corners in any drag direction.
                // Example: start (50,80), end (10,20) gives the rect (10,20,50,80).
                val left = if (startPointF.x < endPointF.x) startPointF.x else endPointF.x
                val top = if (startPointF.y < endPointF.y) startPointF.y else endPointF.y
                val right = if (startPointF.x > endPointF.x) startPointF.x else endPointF.x
                val bottom = if (startPointF.y > endPointF.y) startPointF.y else endPointF.y

                val boundingRect = RectF(left, top, right, bottom)
                val path = Path()
                path.addRect(boundingRect, Path.Direction.CW)
                drawPathWithOptions(this, canvas, path, pathInfo.strokeColor, pathInfo.fillColor, paint, isCurrentGroupStroke)
            }

            ShapeType.polygon.value -> {

                val first = pathInfo.points.getOrNull(0) ?: return
                val end = pathInfo.points.lastOrNull() ?: return

                // Vertices sit on the ellipse inscribed in the drag box, starting at the top and
                // stepping by 360/sides degrees. Example: 4 sides from (0,0) to (100,100) gives
                // (50,0), (0,50), (50,100), (100,50). Dragging upward sets startY to −1, so the
                // first vertex moves to the bottom.
                val sides = (pathInfo.sides ?: pathInfo.defaultSideCount)
                val r1 = abs(end.x - first.x) / 2.0f
                val r2 = abs(end.y - first.y) / 2.0f
                val centerX = (end.x + first.x) / 2.0f
                val centerY = (end.y + first.y) / 2.0f
                val startY = if (first.y > end.y) -1 else 1

                val angle = (2 * Math.PI / sides).toFloat()
                val path = Path()

                for (i in 0 until sides) {
                    val step = angle.toDouble() * i
                    val x = (centerX - sin(step) * r1).toFloat()
                    val y = (centerY - cos(step) * (startY * r2)).toFloat()
                    if (i == 0) {
                        path.moveTo(x, y)
                    } else {
                        path.lineTo(x, y)
                    }
                }

                path.close()
                drawPathWithOptions(this, canvas, path, pathInfo.strokeColor, pathInfo.fillColor, paint, isCurrentGroupStroke)
            }

            ShapeType.ellipse.value -> {
                val start = pathInfo.points.getOrNull(0) ?: return
                val end = pathInfo.points.lastOrNull() ?: return
                val startPointF = start.toPointF()
                val endPointF = end.toPointF()

                val left = if (startPointF.x < endPointF.x) startPointF.x else endPointF.x
                val top = if (startPointF.y < endPointF.y) startPointF.y else endPointF.y
                val right = if (startPointF.x > endPointF.x) startPointF.x else endPointF.x
                val bottom = if (startPointF.y > endPointF.y) startPointF.y else endPointF.y

                val boundingRect = RectF(left, top, right, bottom)
                paint.isAntiAlias = true
                val path = Path()
                path.addOval(boundingRect, Path.Direction.CW)
                // When the oval is narrower than the stroke width, the separate fill layer is
                // skipped and only the outline pass is drawn.
                drawStyledPath(canvas, path, pathInfo.strokeColor, pathInfo.fillColor, paint, isCurrentGroupStroke, boundingRect.width() < paint.strokeWidth)
            }


            ShapeType.isoscelestriangle.value -> {
                val start = pathInfo.points.getOrNull(0) ?: return
                val end = pathInfo.points.lastOrNull() ?: return
                val startPointF = start.toPointF()
                val endPointF = end.toPointF()

                val path = GeometryUtils.createTrianglePath(startPointF, endPointF)
                drawPathWithOptions(this, canvas, path, pathInfo.strokeColor, pathInfo.fillColor, paint, isCurrentGroupStroke)
            }

            // Lines run to every point, the first one included, and close() joins the last point
            // back to the start.
            ShapeType.freeformpolygon.value -> {
                val firstP = pathInfo.points.getOrNull(0) ?: return
                val path = Path().apply {
                    moveTo(firstP.x, firstP.y)
                    pathInfo.points.forEach { point ->
                        lineTo(point.x, point.y)
                    }
                    close()
                }
                drawPathWithOptions(this, canvas, path, pathInfo.strokeColor, pathInfo.fillColor, paint, isCurrentGroupStroke)
            }
            else -> {
                drawRecognizedShape(canvas, paint, pathInfo)
            }
        }
    }

    /**
     * Draws each debug point as a square of half-size density, blue for the first lists and red
     * for the second; the paint's color and style are restored afterwards.
     */
    fun drawDebugPoints(canvas: Canvas, paint: Paint) {
        if (!DebugFlags.showDebugPoints) return
        val previousColor = paint.color
        paint.color = Color.BLUE
        val previousStyle = paint.style
        paint.style = Paint.Style.FILL_AND_STROKE
        val d = ViewMetrics.density
        for (pList in debugPointsFirst) {
            for (point in pList) {
                val rectF = RectF(point.x - d, point.y - d, point.x + d, point.y + d)
                canvas.drawRect(rectF, paint)
            }
        }
        paint.color = Color.RED
        for (pList in debugPointsSecond) {
            for (point in pList) {
                val rectF = RectF(point.x - d, point.y - d, point.x + d, point.y + d)
                canvas.drawRect(rectF, paint)
            }
        }
        paint.style = previousStyle
        paint.color = previousColor
    }

    /**
     * Uses buildPath, which throws in the base class, so a subclass must override one of the two.
     */
    open fun drawPreview(canvas: Canvas, paint: Paint) {
        canvas.drawPath(buildPath(), paint)
    }

    open fun getPathInfo(): Shape {
        return pathInfo
    }

    open fun getShapeInfo(): DrawingShape {
        return shapeInfo
    }

    /**
     * Same detached copy as getPathPointsCopy, taken from shapeInfo instead of pathInfo.
     */
    fun getShapePointsCopy(): ArrayList<PointF> {
        val copy = ArrayList<PointF>()
        shapeInfo.points.forEach { point2 ->
            copy.add(PointF(point2.x, point2.y))
        }
        return copy
    }
}
