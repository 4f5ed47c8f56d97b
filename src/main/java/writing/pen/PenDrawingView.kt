/*
 * Captures pen input over one PDF page, feeds it to the active drawing tool and paints the live
 * stroke either straight onto this view's canvas or through a low-latency overlay, with finished
 * strokes written into an off-screen ScreenCache bitmap. placeOnPage sets page, bounds and tool;
 * then onPenDown, any number of onPenMove calls and onPenUp form one stroke, while reset abandons
 * it. In lasso mode the same calls build a lasso path, ask the host for the items it covers and
 * paint them highlighted into the cache. Three getCurrent accessors turn the finished stroke into
 * annotation objects, swapped for a recognized shape where allowed.
 */
package writing.pen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.ArrayMap
import android.util.Size
import android.util.SizeF
import android.view.View
import app.control.ViewMetrics
import app.drawing.BezierStrokeTool
import app.drawing.CurvedLinePainter
import app.drawing.DrawingObject
import app.drawing.LassoSelector
import app.drawing.LinePathTool
import app.drawing.SmoothPenBrush
import app.drawing.SmoothStrokeTool
import app.drawing.ShapeTool
import app.drawing.TimedPoint
import app.drawing2.StrokePoint
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import app.gesture.GestureClassifier
import app.gesture.GestureClassifier.GestureType
import app.gesture.PointBounds
import app.grid.ShapeBase
import app.grid.ShapeDetector
import app.grid.recognize
import app.grid.shapeMode
import app.input.StrokeSampler
import app.settings.ConfigManager
import app.ui.actions.SwitchingRunnable
import app.ui.callbacks.UiTaskRunnable
import annotation.DrawingShape
import annotation.InkAnnotation
import annotation.QuizAnnotation
import annotation.Shape
import annotation.ShapeInformation
import annotation.TypedAnnotation
import colors.ColorBlend
import app.viewmode.ColorFilterMode
import debug.DebugFlags
import draw.HighlightDrawer
import stroke.PointHistory
import stroke.RearrangedItem
import stroke.StrokeSmoother
import geometry.GeometryUtils
import screen.ScreenCache
import app.display.PresentationMode
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.lowlaterncy.LowLatencySurfaceView

/**
 * PDF annotation drawing surface.
 */
class PenDrawingView(context: Context) : View(context) {

    // ── Pen drawing mode ──
    var penDrawer: DrawingObject = BezierStrokeTool()
        private set

    /**
     * Off-screen bitmap holding the finished stroke or the lasso highlight; its bitmap is
     * allocated lazily on pen-down, and the cache is emptied by clearSurfaceCache whenever the
     * page placement changes.
     */
    private val screenCache = ScreenCache(SizeF(0f, 0f))
    /**
     * Page bounds in the parent's pixels, set by placeOnPage; its width is the scale used for
     * shape widths, lasso sampling and annotation drawing.
     */
    private var pageRect = RectF(0f, 0f, 0f, 0f)
    /**
     * Handed to the cache together with pageRect when its bitmap is allocated.
     */
    private var screenSize = Size(0, 0)
    /**
     * Stays -1 until placeOnPage or setPage assigns a page; passed to the host when collecting
     * lasso items and when switching tools.
     */
    var pageIndex = -1
        private set

    val hasSurfaceBitmap: Boolean get() = screenCache.bitmap != null

    /**
     * The CLEAR transfer mode erases pixels instead of adding colour; drawPathInfos uses this
     * paint to cut stroke areas out of the cache before tinting them.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val strokePaint = Paint()
    private val linePaint = Paint()

    /**
     * Paint handed to drawers and to the overlay: the active drawer's own paint when it supplies
     * one, otherwise linePaint, which onPenDown configures per tool.
     */
    private val paint: Paint get() {
        penDrawer.getPaint()?.let { return it }
        return linePaint
    }

    /**
     * Passed through to highlight drawing of ink annotations; set by setPdfRotation.
     */
    private var pdfRotation = 0f
    /**
     * White at 0.6 alpha and at 0.9 alpha; drawPathInfos takes the second when the split-eraser
     * setting is on and tints highlighted items with it after colour-mode adjustment.
     */
    private val translucentColor = Color.argb(0.6f, 1f, 1f, 1f)
    private val semiTranslucentColor = Color.argb(0.9f, 1f, 1f, 1f)

    /**
     * isDrawing is true between pen-down and pen-up and lets onDraw take the locked-drawer preview
     * path. ignoreNextUp, set by reset, makes the following non-lasso pen-up return NONE once,
     * unless a pen-down clears it first.
     */
    private var isDrawing = false
    private var ignoreNextUp = false
    /**
     * Time and pressure of the previous pen-down, used to blend the next one; nothing clears it,
     * so it carries over between strokes.
     */
    private var lastPressSample: PressureInfo? = null
    /**
     * Number of samples the lasso selector takes along its path each time the selection is
     * refreshed.
     */
    private val sampleCount = 3
    private val smoothingEnabled = true
    /**
     * Pen-downs closer than this many milliseconds to the previous one get their pressure blended
     * with it.
     */
    private val mergeTimeoutMillis = 1200L

    /**
     * Drawer instances kept for the life of the view: placeOnPage picks penDrawer from them, and
     * drawPathInfos and onDraw reuse them to render annotations of the matching pen type.
     */
    private val fountainDrawer = SmoothPenBrush()
    private val ballPenDrawer = BezierStrokeTool()
    private val squareHighlighterDrawer = LinePathTool()
    private val eraserDrawer = CurvedLinePainter()
    private val shapeDrawer = ShapeTool()

    // ── Lasso mode ──
    val lassoSelector = LassoSelector()
    /**
     * Set by placeOnPage from the lasso tool mode; switches all three pen callbacks and onDraw to
     * their lasso branches.
     */
    var lassoMode = false
    /** True when the last pen action drew directly on-screen (path tool live preview). */
    var directPathDrawing = false
    /**
     * Supplies lasso item lookup, tool switching and the views used to place the low-latency
     * overlay; while it is null none of those calls happen.
     */
    private var actionListener: WritingContentHost? = null
    /**
     * Last colour mode applied to the paint's colour filter, so onPenDown rebuilds the filter only
     * when the setting changes.
     */
    private var colorMode = ColorFilterMode.NORMAL.value

    /** Low-latency overlay. */
    var lowLatencyView: LowLatencySurfaceView? = null
    /**
     * Absolute-coordinate copy of the current stroke, recorded only while useLowLatencyMode is
     * true and classified for gestures on pen-up; it is replaced at the next such pen-down, never
     * cleared.
     */
    private var currentStroke: PointBounds? = null

    /**
     * Filled only when DebugFlags.debugSampling is non-zero.
     */
    private val pointHistory = PointHistory()
    /**
     * Buffers the first points of a free-drawn stroke so onPenMove can regroup them once.
     */
    private val strokeSmoother = StrokeSmoother()

    /**
     * Split-eraser parts per annotation key: filled by drawPathInfos, drawn in lasso mode by
     * onDraw, exposed to the host, and emptied on each pen-down, each non-lasso pen-up and each
     * cache clear.
     */
    private val mergeAirOverdrawPaths = ArrayMap<String, MutableList<TypedAnnotation>>()

    /**
     * Rebuilds drawObj's points and shape type from a recognized shape. All points get one width,
     * pageRect width times baseWidth/768; for example page width 1536 and base width 3 give 6.
     * Eraser mode takes the stroke scale as base, other tools the pen width times density.
     * minPoint and maxPoint are the shape's first and last points, and an empty shape leaves
     * drawObj untouched because the return comes before the clear.
     */
    fun fillShapePoints(drawObj: DrawingShape, shape: ShapeBase) {
        val baseWidth = if (PenManager.isEraserMode()) {
            PenManager.getPenStrokeScale()
        } else {
            PenManager.penWidth * ViewMetrics.density
        }
        val strokeScale = pageRect.width() * (baseWidth / 768.0f)

        var minPoint = shape.points.firstOrNull() ?: return
        var maxPoint = shape.points.lastOrNull() ?: return

        drawObj.points.clear()
        val shapePoints = shape.points

        // Polylines are reduced to duplicate-free points first. The ShapeKind flags compare
        // shape.mode with enum ordinals, so at most one of them is true; isLine depends only on
        // the cleaned point count.
        if (shape.path == FigureType.polyline) {
            val cleaned = GeometryUtils.removeDuplicatePoints(shapePoints)
            val pointCount = cleaned.size
            val isClose = shape.mode == ShapeDetector.ShapeKind.CLOSE.ordinal
            val isCross = shape.mode == ShapeDetector.ShapeKind.CROSS.ordinal
            val isLine = pointCount == 2
            val isFreeULine = shape.mode == ShapeDetector.ShapeKind.FREE_ULINE.ordinal
            val isULine = shape.mode == ShapeDetector.ShapeKind.ULINE.ordinal
            val isVLine = shape.mode == ShapeDetector.ShapeKind.VLINE.ordinal
            val isPolyCurve = shape.mode == ShapeDetector.ShapeKind.POLYCURVE.ordinal

            // These settings narrow the output: with open shapes off, open strokes other than free
            // U-lines collapse to a line; with closed shapes off, closed strokes do too.
            val onlyClosePolygon = !ConfigManager.viewerSettings.isOpenShapeEnabled
            val onlyTriangle = !ConfigManager.viewerSettings.isClosedShapeEnabled

            // The first matching branch wins. For example a closed stroke with closed shapes
            // disabled, or any stroke cleaned down to exactly two points, becomes a two-point line
            // from the raw first to the raw last point.
            when {
                (isClose && onlyTriangle)
                    || (onlyClosePolygon && !isClose && !isFreeULine)
                    || isLine -> {
                    val start = shapePoints.firstOrNull() ?: return
                    val end = shapePoints.lastOrNull() ?: return
                    drawObj.setShapeType(ShapeType.line.value)
                    drawObj.points.add(StrokePoint(start.x, start.y, strokeScale))
                    drawObj.points.add(StrokePoint(end.x, end.y, strokeScale))
                }

                // Closed strokes keep every cleaned point as a freeform polygon.
                isClose -> {
                    for (p in cleaned) {
                        drawObj.points.add(StrokePoint(p.x, p.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.freeformpolygon.value)
                }

                isCross -> {
                    for (p in cleaned) {
                        drawObj.points.add(StrokePoint(p.x, p.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.polyline.value)
                }

                isULine || isFreeULine -> {
                    // U-shaped strokes become a curve bent through one of their inner points.
                    val controlPoints = drawObj.controlPoints
                    // Inner points exclude both ends. Apex by inner count: none gives no control
                    // point and leaves the shape type unset here; one uses it; two use their
                    // midpoint; three or more use the last inner point, so 6 cleaned points give 4
                    // inner ones and cleaned[4].
                    val inner = cleaned.slice(1 until cleaned.size - 1)
                    val apex: PointF? = when (inner.size) {
                        0 -> null
                        1 -> inner.first()
                        2 -> {
                            val pt1 = inner[0]
                            val pt2 = inner[1]
                            PointF((pt1.x + pt2.x) / 2.0f, (pt1.y + pt2.y) / 2.0f)
                        }
                        3 -> inner[2]
                        else -> inner[inner.size - 1]
                    }
                    if (apex != null) {
                        controlPoints.add(apex)
                        drawObj.setShapeType(ShapeType.curve.value)
                    }
                    // The endpoints come from the raw first and last shape points, not from the
                    // cleaned list.
                    drawObj.points.add(StrokePoint(minPoint.x, minPoint.y, strokeScale))
                    drawObj.points.add(StrokePoint(maxPoint.x, maxPoint.y, strokeScale))
                }

                // V-lines become three points: first point, apex, last point. The apex is
                // GeometryUtils.farthestPoint of the cleaned list, or, when that returns null, the
                // midpoint of the second and third cleaned points.
                isVLine -> {
                    drawObj.points.add(StrokePoint(minPoint.x, minPoint.y, strokeScale))
                    val farthest = GeometryUtils.farthestPoint(cleaned)
                    val apex = if (farthest != null) {
                        farthest
                    } else {
                        GeometryUtils.midpoint(cleaned[1], cleaned[2])
                    }
                    drawObj.points.add(StrokePoint(apex.x, apex.y, strokeScale))
                    drawObj.points.add(StrokePoint(maxPoint.x, maxPoint.y, strokeScale))
                    drawObj.setShapeType(ShapeType.polyline.value)
                }

                isPolyCurve -> {
                    for (p in cleaned) {
                        drawObj.points.add(StrokePoint(p.x, p.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.polylinecurve.value)
                }

                else -> {
                    for (p in cleaned) {
                        drawObj.points.add(StrokePoint(p.x, p.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.polyline.value)
                }
            }
        } else {
            when (shape.path) {
                // A two-point rhombus is expanded to four points with GeometryUtils.ellipsePoints
                // between start and end; any other point count is used as given.
                FigureType.rhombus -> {
                    val points = if (shape.points.size == 2) {
                        val start = shape.points.first()
                        val end = shape.points.last()
                        GeometryUtils.ellipsePoints(4, start, end)
                    } else {
                        shape.points
                    }
                    for (point in points) {
                        drawObj.points.add(StrokePoint(point.x, point.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.freeformpolygon.value)
                }
                // Line and rectangle only record their first and last point and the type here;
                // those two points are appended after the when. Ellipse adds a zero rotation and
                // all points, then returns, so nothing is appended.
                FigureType.line, FigureType.ellipse, FigureType.rectangle -> {
                    when (shape.path) {
                        FigureType.line -> {
                            minPoint = shapePoints.firstOrNull() ?: return
                            maxPoint = shapePoints.lastOrNull() ?: return
                            drawObj.setShapeType(ShapeType.line.value)
                        }
                        FigureType.ellipse -> {
                            drawObj.setShapeType(ShapeType.ellipse.value)
                            drawObj.addRotation(0.0)
                            for (point in shapePoints) {
                                drawObj.points.add(StrokePoint(point.x, point.y, strokeScale))
                            }
                            return
                        }
                        FigureType.rectangle -> {
                            minPoint = shapePoints.firstOrNull() ?: return
                            maxPoint = shapePoints.lastOrNull() ?: return
                            drawObj.setShapeType(ShapeType.rectangle.value)
                        }
                        else -> {}
                    }
                }
                else -> {
                    // Other figures keep all points as a polyline and still get their first and
                    // last point appended below.
                    for (point in shapePoints) {
                        drawObj.points.add(StrokePoint(point.x, point.y, strokeScale))
                    }
                    drawObj.setShapeType(ShapeType.polyline.value)
                }
            }
            // Every non-polyline branch except ellipse and rhombus ends with the start and end
            // points appended; they close a triangle or polygon, and a rhombus closes itself.
            if (shape.path != FigureType.rhombus) {
                drawObj.points.add(StrokePoint(minPoint.x, minPoint.y, strokeScale))
                drawObj.points.add(StrokePoint(maxPoint.x, maxPoint.y, strokeScale))
            }
        }
    }

    /**
     * Cancels the stroke in progress: hides the overlay when the drawer uses it, empties and
     * commits the drawer, resets the lasso points and path to a fresh Path at the current stroke
     * scale, and clears the cache. postInvalidate is the View call that may be made off the UI
     * thread.
     */
    fun reset() {
        if (penDrawer.canUseLowLatency()) lowLatencyView?.hideSurface()
        isDrawing = false
        ignoreNextUp = true
        penDrawer.clearPoints()
        penDrawer.commit()
        if (lassoMode) {
            lassoSelector.active = false
            lassoSelector.points.clear()
            val strokeWidth = PenManager.getPenStrokeScale()
            val lassoPath = lassoSelector.lassoPath
            lassoPath.path = Path()
            lassoPath.strokeWidth = strokeWidth
        }
        clearSurfaceCache()
        postInvalidate()
    }

    /**
     * Converts a view-local point to the parent's coordinates by adding this view's position;
     * toRelativePoint does the reverse.
     */
    fun toAbsolutePoint(point: PointF) = PointF(x + point.x, y + point.y)

    /**
     * Runs shape recognition on a copy of the drawer's path points after setting the shared
     * shapeMode from the drawer's shape type; returns whatever recognize returns, null included.
     */
    fun createShapeFromStroke(): ShapeBase? {
        val pathPoints = penDrawer.getPathPointsCopy()
        shapeMode = penDrawer.shapeType.value
        val originalTolerance = ShapeDetector.tolerance
        // Shape recognition tolerance follows the current stroke width for this call. The previous
        // tolerance is restored afterwards.
        ShapeDetector.tolerance = penDrawer.strokeScale
        // The finally block puts the previous tolerance back even if recognize throws, so the
        // shared detector never keeps a stroke-specific value.
        try {
            return recognize(pathPoints)
        } finally {
            ShapeDetector.tolerance = originalTolerance
        }
    }

    // ── ScreenCache management ──

    fun clearSurfaceCache() {
        // The split parts were recorded while drawing into this cache, so they are dropped
        // together with it.
        screenCache.clear()
        mergeAirOverdrawPaths.clear()
    }

    // ── Draw in-progress stroke preview to ScreenCache ──

    fun drawToScreenCache(cache: ScreenCache) {
        // Renders the current stroke into the given cache with a fresh drawer per call, chosen by
        // the path's pen type. Lasso mode draws nothing. With no path points the drawer's shape
        // info is drawn instead, as for shapes, and unknown pen types fall back to the highlight
        // renderer.
        if (lassoMode) return
        val pathInfo = penDrawer.getPathInfo()
        if (pathInfo.points.isEmpty()) {
            val shapeInfo = penDrawer.getShapeInfo()
            ShapeTool().drawShapeToScreen(shapeInfo, cache)
        } else {
            when (pathInfo.mode) {
                PenType.fountain.value -> SmoothPenBrush().drawToScreen(pathInfo, cache)
                PenType.ballPen.value -> BezierStrokeTool().drawToScreen(pathInfo, cache)
                PenType.highlighter.value -> BezierStrokeTool().drawHighlight(pathInfo, cache)
                PenType.highlighter_squre.value -> LinePathTool().drawHighlight(pathInfo, cache)
                PenType.shape.value -> {
                    val shapeInfo = penDrawer.getShapeInfo()
                    ShapeTool().drawShapeToScreen(shapeInfo, cache)
                    penDrawer.currentPath.strokeColor
                }
                PenType.masking.value -> {
                    // Masking strokes use the stroke colour with its alpha stripped by
                    // CurvedLinePainter.stripAlpha, and are drawn only when the cache provides a
                    // drawing canvas.
                    val shapeInfo = ShapeInformation(pathInfo)
                    val maskingPaint = Paint()
                    maskingPaint.color = shapeInfo.strokeColor
                    CurvedLinePainter()
                    CurvedLinePainter.stripAlpha(maskingPaint)
                    cache.drawingCanvas()?.let { canvas ->
                        CurvedLinePainter().drawPathInfoWithPaint(shapeInfo, canvas, maskingPaint, maskingPaint.color)
                    }
                }
                else -> BezierStrokeTool().drawHighlight(pathInfo, cache)
            }
        }
        // Debug overlay of the drawer's sample points, drawn with the same paint as the stroke.
        if (DebugFlags.debugPoints) {
            cache.drawingCanvas()?.let { canvas ->
                penDrawer.drawDebugPoints(canvas, paint)
            }
        }
    }

    /**
     * Paints lasso-selected annotations into the cache, scaled by scale, which callers pass as the
     * page width. Nothing is drawn without a cache canvas or for a NaN, infinite, zero or negative
     * scale. Each supported type is tinted with threshCol, white at 0.6 or 0.9 alpha adjusted to
     * the colour mode; items of other types are skipped.
     */
    fun drawPathInfos(cache: ScreenCache?, items: List<TypedAnnotation>, scale: Float) {
        val canvas = cache?.canvas ?: return
        if (scale.isNaN() || scale.isInfinite() || scale <= 0f) return

        val genericMaskingPaint = clearPaint

        val colorMode = ConfigManager.viewerSettings.colorMode
        val threshCol = ColorBlend.adjustColor(
            if (ConfigManager.coverSettings.splitEraser) semiTranslucentColor else translucentColor,
            colorMode
        )
        for (item in items) {
            when (item) {
                is Shape -> {
                    val shapeInfo = Shape(item, SizeF(scale, scale), false)
                    val drawer: DrawingObject = when (shapeInfo.mode) {
                        PenType.fountain.value -> fountainDrawer
                        PenType.highlighter_squre.value -> squareHighlighterDrawer
                        else -> ballPenDrawer
                    }
                    // With the split eraser the whole stroke is first drawn with the clearing
                    // paint, then redrawn tinted; the item is then split and each part drawn with
                    // the clearing paint and the item's own colour. Parts are kept under item.key
                    // only when that colour is opaque, replacing any list already stored for the
                    // key, for onDraw to redraw over the highlight.
                    if (ConfigManager.coverSettings.splitEraser) {
                        drawer.drawWithPaint(shapeInfo, canvas, genericMaskingPaint, threshCol)
                        drawer.drawWithLayer(shapeInfo, canvas, threshCol)

                        val splitShapeList = ArrayList<TypedAnnotation>()
                        mergeAirOverdrawPaths.put(item.key, splitShapeList)
                        val parts = item.splitShapes()
                        for (splitItem in parts) {
                            val part = Shape(splitItem, SizeF(scale, scale), false)
                            part.addMidPoint()

                            val tempDrawer: DrawingObject = when (part.mode) {
                                PenType.fountain.value -> fountainDrawer
                                PenType.highlighter_squre.value -> squareHighlighterDrawer
                                else -> ballPenDrawer
                            }
                            val color = item.strokeColor
                            tempDrawer.drawWithPaint(part, canvas, genericMaskingPaint, color)
                            if (ViewMetrics.isOpaque(color)) {
                                splitShapeList.add(part)
                            }
                        }
                    } else {
                        drawer.drawWithLayer(shapeInfo, canvas, threshCol)
                    }
                }
                is ShapeInformation -> {
                    // Masking annotations are scaled and tinted by the eraser drawer.
                    val shapeInfo = ShapeInformation(item, SizeF(scale, scale))
                    eraserDrawer.drawPathInfo(shapeInfo, canvas, threshCol)
                }
                is InkAnnotation -> {
                    HighlightDrawer.drawHighlightColor(item, canvas, scale, threshCol, pdfRotation)
                }
                is QuizAnnotation -> {
                    // Each quiz region becomes a zigzag rectangle from its bounds times scale; for
                    // example left 0.1, top 0.2 and width 0.3 at scale 1000 give left 100, top 200
                    // and right 400.
                    val quizPath = Path()
                    for (shapeInfo in item.path) {
                        val bounds = shapeInfo.bounds
                        val left = bounds.left * scale
                        val top = bounds.top * scale
                        val rect = RectF(
                            left,
                            top,
                            bounds.width() * scale + left,
                            bounds.height() * scale + top
                        )
                        CurvedLinePainter()
                        CurvedLinePainter.addZigzagRect(quizPath, rect, 0f)
                    }
                    CurvedLinePainter()
                    // A dirty item gets a 20-pixel stroke with its path clipped out, so only the
                    // half of the stroke outside the regions shows; otherwise the regions are
                    // filled. save and restore keep the clip from reaching later items.
                    val outlined = item.dirty
                    val quizPaint = Paint().apply {
                        this.strokeWidth = if (outlined) 20f else 0f
                        style = if (outlined) Paint.Style.STROKE else Paint.Style.FILL
                        strokeCap = Paint.Cap.ROUND
                        strokeJoin = Paint.Join.ROUND
                        color = threshCol
                    }
                    canvas.save()
                    if (outlined) {
                        canvas.clipOutPath(quizPath)
                    }
                    canvas.drawPath(quizPath, quizPaint)
                    canvas.restore()
                }
                is DrawingShape -> {
                    val shapeInfo = DrawingShape(item, SizeF(scale, scale), false)

                    // Shapes are split only when line-like and the split eraser is on, with the
                    // same clear, tint and keep-opaque-parts steps as strokes; other shapes are
                    // drawn in the 0.6 alpha tint even when threshCol holds the 0.9 one.
                    if (ConfigManager.coverSettings.splitEraser && item.isLineLike) {
                        shapeDrawer.drawPathInfoWithPaint(shapeInfo, canvas, genericMaskingPaint, threshCol)
                        shapeDrawer.drawPathInfoWithColor(shapeInfo, canvas, threshCol)

                        val splitShapeList = ArrayList<TypedAnnotation>()
                        mergeAirOverdrawPaths.put(item.key, splitShapeList)
                        val parts = item.splitShapes()
                        for (splitItem in parts) {
                            val part = DrawingShape(splitItem, SizeF(scale, scale), false)
                            val color = item.strokeColor
                            shapeDrawer.drawPathInfoWithPaint(part, canvas, genericMaskingPaint, color)
                            if (ViewMetrics.isOpaque(color)) {
                                splitShapeList.add(part)
                            }
                        }
                    } else {
                        shapeDrawer.drawShapeWithColor(shapeInfo, canvas, ColorBlend.adjustColor(translucentColor, ConfigManager.viewerSettings.colorMode))
                    }
                }
            }
        }
    }

    // ── Current path info accessors ──

    fun getCurrentDrawingPathInfomation(): Shape {
        // Returns the drawer's path info, rewritten in place when a finished stroke from a drawer
        // that is neither a SmoothStrokeTool nor locked is recognized as a shape; otherwise the
        // raw points come back.
        val pathInfo = penDrawer.getPathInfo()
        if (penDrawer !is SmoothStrokeTool && !penDrawer.isDrawingLocked() && penDrawer.finished) {
            val createdShape = createShapeFromStroke()
            if (createdShape != null) {
                applyShapeToDrawing(pathInfo, createdShape)
            }
        }
        return pathInfo
    }

    fun getCurrentFigurePathInfomation(): DrawingShape {
        // The drawer's shape info is filled from recognition when the drawer is freeform or curve,
        // or when a pen or highlighter tool is active, sampling is not forced, fill is off and
        // StrokeSampler reports a recognized shape. It recognizes the shape-points copy at the
        // current tolerance, unlike createShapeFromStroke.
        val shapeInfo = penDrawer.getShapeInfo()
        val shouldFillShape =
            penDrawer.isFreeformOrCurve() ||
            (!StrokeSampler.isForced &&
                (PenManager.getCurrentToolMode() == ToolMode.toolMode_ballPen
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_fountain
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_pencil
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter_squre
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter)
                && !PenManager.fillEnabled
                && StrokeSampler.isShapeRecognized)
        if (shouldFillShape) {
            val points = penDrawer.getShapePointsCopy()
            shapeMode = penDrawer.shapeType.value
            val shape = recognize(points)
            if (shape != null) fillShapePoints(shapeInfo, shape)
        }
        return shapeInfo
    }

    fun getCurrentMaskingPathInfomation(): ShapeInformation {
        // The ShapeInformation wrapper is built before recognition may rewrite pathInfo's points;
        // the rest follows getCurrentDrawingPathInfomation.
        val pathInfo = penDrawer.getPathInfo()
        val shapeInfo = ShapeInformation(pathInfo)
        if (penDrawer !is SmoothStrokeTool && !penDrawer.isDrawingLocked() && penDrawer.finished) {
            val createdShape = createShapeFromStroke()
            if (createdShape != null) {
                applyShapeToDrawing(pathInfo, createdShape)
            }
        }
        return shapeInfo
    }

    /**
     * Returns the live map, the same object as splitEraserOverdrawPaths, so later pen events
     * change what the caller sees.
     */
    fun getSplitEraserNeedOverdrawPathInfos(): Map<String, List<TypedAnnotation>> {
        return mergeAirOverdrawPaths
    }

    // ── Utility ──

    fun useLowLatencyMode(): Boolean {
        ConfigManager.bitmapConfig
        // True only when the scribble-erase setting is on and the drawer is not locked; it gates
        // gesture stroke collection and classification.
        return ConfigManager.viewerSettings.isScribbleEraseEnabled &&
            !penDrawer.isDrawingLocked()
    }

    fun toRelativePoint(point: PointF) = PointF(point.x - x, point.y - y)

    /**
     * Starts a stroke. The cache bitmap is created here on first use with the RGBA_F16 config, and
     * split parts from the previous gesture are dropped. A changed colour mode rebuilds the colour
     * filter on paint, which is the drawer's own paint when it has one.
     */
    fun onPenDown(pressure: Float, point: PointF) {
        if (screenCache.bitmap == null) {
            screenCache.ensureBitmap(pageRect, screenSize, Bitmap.Config.RGBA_F16)
        }
        isDrawing = true; ignoreNextUp = false
        mergeAirOverdrawPaths.clear()
        val nextColorMode = ConfigManager.viewerSettings.colorMode
        if (nextColorMode != colorMode) {
            colorMode = nextColorMode; paint.colorFilter =
                ColorBlend.createColorFilter(nextColorMode)
        }

        var currentPressure = pressure
        // Lasso restarts its point list and path at this point with the current stroke scale, then
        // highlights whatever the host reports under a three-sample selection at page-width scale.
        if (lassoMode) {
            lassoSelector.active = true
            val lassoPoints = lassoSelector.points
            lassoPoints.clear()
            val strokeWidth = PenManager.getPenStrokeScale()
            val lassoPath = lassoSelector.lassoPath
            lassoPath.path = Path()
            lassoPath.strokeWidth = strokeWidth
            lassoPoints.add(PointF(point.x, point.y))
            lassoPath.start(PointF(point.x, point.y))
            val samples = lassoSelector.sampleSelection(sampleCount, pageRect.width())
            if (samples != null) {
                val items = actionListener?.collectSelectedItems(pageIndex, samples)
                if (!items.isNullOrEmpty()) {
                    drawPathInfos(screenCache, items, pageRect.width())
                }
            }
        } else {
            // Gesture tracking stores absolute points, so classification sees parent coordinates.
            val absolutePoint = toAbsolutePoint(point)
            if (useLowLatencyMode()) {
                val bounds = PointBounds()
                bounds.points.add(absolutePoint)
                currentStroke = bounds
            }
            val motionTime = System.currentTimeMillis()
            // Pressure blend: within 1200 ms of the last pen-down the new value is 25% raw and 75%
            // previous, so previous 0.8 and raw 0.4 give 0.7. The stored sample keeps the blended
            // value, so quick successive taps keep pulling toward earlier pressure.
            if (smoothingEnabled) {
                // Blend with the previous pen-down pressure when strokes follow quickly.
                val previous = lastPressSample
                lastPressSample = if (previous == null) {
                    PressureInfo(motionTime, currentPressure)
                } else {
                    if (motionTime - previous.time < mergeTimeoutMillis) {
                        currentPressure = currentPressure * 0.25f + previous.value * 0.75f
                    }
                    PressureInfo(motionTime, currentPressure)
                }
            }

            // Shape tools leave the smoother as it is. Other drawers that are not free-drawable
            // bypass it; free-drawable ones restart its buffer with this point at the blended
            // pressure.
            if (penDrawer !is ShapeTool) {
                if (!penDrawer.isFreeDrawable()) {
                    strokeSmoother.isBypassed = true
                } else {
                    strokeSmoother.isBypassed = false
                    strokeSmoother.pendingPoints.clear()
                    strokeSmoother.pendingPoints.add(RearrangedItem(TimedPoint(point.x, point.y), currentPressure))
                }
            }
            if (DebugFlags.debugSampling != 0) {
                pointHistory.downPoint = PointF(point.x, point.y)
                pointHistory.endPoint = null
                pointHistory.startPoint = PointF(point.x, point.y)
                pointHistory.startTime = System.currentTimeMillis()
                pointHistory.points.clear()
                pointHistory.points.add(PointF(point.x, point.y))
            }
            // The drawer gets the view-local point and the possibly blended pressure.
            penDrawer.onPointerDown(currentPressure, point)
            // For low-latency drawers the old overlay is hidden and a fresh one fetched from the
            // host, then told where this view lies; offset is this view's position plus the pdf
            // view's position.
            if (penDrawer.canUseLowLatency()) {
                actionListener?.let { listener ->
                    val pdfView = listener.getPdfView()
                    if (pdfView != null) {
                        lowLatencyView?.hideSurface()
                        lowLatencyView = actionListener?.getLowLatencyView()
                        lowLatencyView?.let { view ->
                            val offset = PointF(x + pdfView.x, y + pdfView.y)
                            val toolbarView = actionListener?.getToolbarView()
                            val toolbarRect: Rect? = toolbarView?.let {
                                Rect().also { rect -> it.getGlobalVisibleRect(rect) }
                            }
                            // With a toolbar offset, the origin is the toolbar's position plus the
                            // gap between this view's and the toolbar's global left and top plus
                            // offset, minus the gap from the overlay view's bottom to this view's
                            // top. Example: toolbar y 0, global tops 200 and 100, offset y 50,
                            // overlay bottom 180 give 0+100+50-20 = 130, and the target rect moves
                            // up by 130.
                            if (pdfView.hasToolbarOffset) {
                                val pdfRect = Rect()
                                getGlobalVisibleRect(pdfRect)

                                val offsetX = toolbarRect?.let { pdfRect.left - it.left } ?: 0
                                val offsetY = toolbarRect?.let { pdfRect.top - it.top } ?: 0

                                val toolbarOffset = PointF(
                                    (toolbarView?.x ?: 0f) + offsetX + offset.x,
                                    (toolbarView?.y ?: 0f) + offsetY + offset.y
                                )

                                val targetRect = Rect()
                                getGlobalVisibleRect(targetRect)
                                val overlayView = actionListener?.getOverlayView()
                                if (overlayView != null) {
                                    val overlayRect = Rect()
                                    overlayView.getGlobalVisibleRect(overlayRect)
                                    val bannerHeight = pdfRect.top - overlayRect.bottom
                                    toolbarOffset.y -= bannerHeight.toFloat()
                                }
                                targetRect.offset(-toolbarOffset.x.toInt(), -toolbarOffset.y.toInt())
                                view.setOverlayBounds(toolbarOffset, targetRect, null)
                            } else {
                                // Otherwise this view's global rect and the toolbar's are both
                                // shifted by offset, and the shifted toolbar rect is passed along.
                                val targetRect = Rect()
                                getGlobalVisibleRect(targetRect)
                                targetRect.offset(-offset.x.toInt(), -offset.y.toInt())

                                val shiftedToolbarRect = toolbarRect?.let { rect ->
                                    val shifted = Rect(rect)
                                    shifted.offset(-offset.x.toInt(), -offset.y.toInt())
                                    shifted
                                }
                                view.setOverlayBounds(offset, targetRect, shiftedToolbarRect)
                            }
                        }
                    }
                }
            }
            // linePaint is reset on each stroke from the drawer's colour with round caps and
            // joins.
            linePaint.color = penDrawer.getPathInfo().strokeColor
            linePaint.strokeCap = Paint.Cap.ROUND; linePaint.strokeJoin =
                Paint.Join.ROUND
            linePaint.isAntiAlias = true

            // The fountain brush fills its outline, hence width 0 and FILL; debugOutline shows
            // that outline as a 1-pixel stroke instead. Eraser and shape drawers take their stroke
            // scale, shapes also their shape colour.
            if (penDrawer is SmoothPenBrush) {
                linePaint.isAntiAlias = true
                linePaint.strokeWidth = 0f
                linePaint.style = Paint.Style.FILL
                if (DebugFlags.debugOutline) {
                    linePaint.strokeWidth = 1f
                    linePaint.style = Paint.Style.STROKE
                }
            } else if (penDrawer is CurvedLinePainter) {
                linePaint.strokeWidth = penDrawer.strokeScale
            } else if (penDrawer is ShapeTool) {
                linePaint.strokeWidth = penDrawer.strokeScale
                linePaint.color = penDrawer.getShapeInfo().strokeColor
            } else {
                configureStrokePaint()
            }
            // Tells onDraw to preview the drawer live instead of showing the cache bitmap.
            directPathDrawing = true
        }
        invalidate()
    }

    /**
     * Stroke setup for drawers without their own case in onPenDown: anti-aliased stroke at the
     * drawer's stroke scale.
     */
    fun configureStrokePaint() {
        linePaint.isAntiAlias = true
        linePaint.strokeWidth = penDrawer.strokeScale
        linePaint.style = Paint.Style.STROKE
    }

    fun onPenMove(
        pressure: Float,
        point: PointF,
        predictedPoint: PointF?
    ) {
        // Each lasso point extends the path with a segment from the second-last point through the
        // last point to the new one; with one stored point both are that point, and with none the
        // new point is used for both.
        if (lassoMode) {
            val lassoPoints = lassoSelector.points
            val previousIndex = (lassoPoints.lastIndex - 1).coerceAtLeast(0)
            val prev: PointF
            val control: PointF
            if (lassoPoints.size > 0) {
                prev = PointF(lassoPoints[previousIndex].x, lassoPoints[previousIndex].y)
                val last = lassoPoints.last()
                control = PointF(last.x, last.y)
            } else {
                prev = PointF(point.x, point.y)
                control = PointF(point.x, point.y)
            }
            lassoPoints.add(PointF(point.x, point.y))
            lassoSelector.lassoPath.addSegment(prev, control, PointF(point.x, point.y))
            val samples = lassoSelector.sampleSelection(sampleCount, pageRect.width())
            if (samples != null) {
                val items = actionListener?.collectSelectedItems(pageIndex, samples)
                if (!items.isNullOrEmpty()) {
                    val scale = pageRect.width()
                    drawPathInfos(screenCache, items, scale)
                }
            }
        } else {
            val pt = toAbsolutePoint(point)
            // The gesture stroke gets the midpoint to the previous sample before the new point, so
            // each move adds two points; (0,0) then (10,4) stores (5,2) and (10,4).
            if (useLowLatencyMode()) {
                val lastPt = currentStroke?.points?.lastOrNull()
                if (lastPt != null) {
                    // Insert the midpoint to the previous sample.
                    currentStroke?.points?.add(PointF((lastPt.x + pt.x) / 2f, (lastPt.y + pt.y) / 2f))
                }
                currentStroke?.points?.add(pt)
            }
            if (DebugFlags.debugSampling != 0) {
                pointHistory.addPoint(point)
            }

            // Regrouping happens at most once per stroke: points pile up until their time span
            // exceeds mergeDistance, or any lies more than 8 × density pixels from the first,
            // which is 16 px at density 2.
            if (penDrawer !is ShapeTool && penDrawer.isFreeDrawable() && !strokeSmoother.isBypassed) {
                strokeSmoother.pendingPoints.add(RearrangedItem(TimedPoint(point.x, point.y), pressure))
                val lastItem = strokeSmoother.pendingPoints.last()
                val firstItem = strokeSmoother.pendingPoints.first()
                val timeExceeded =
                    (lastItem.point.timestamp - firstItem.point.timestamp) > strokeSmoother.mergeDistance
                val farPoint = if (!timeExceeded) {
                    val anchor = strokeSmoother.pendingPoints.firstOrNull()?.point
                    anchor != null && strokeSmoother.pendingPoints.any { candidate ->
                        candidate.point.distanceTo(anchor) > ViewMetrics.density * 8.0f * 1.0f
                    }
                } else {
                    false
                }
                if (timeExceeded || farPoint) {
                    // The leading run of points inside both limits of the first point is replaced
                    // by smoothGroup's result; once one point breaks a limit the flag stays false,
                    // so every later point is kept as is. A null group result drops that run.
                    val pending = ArrayList<RearrangedItem>()
                    val smoothedBatch = ArrayList<RearrangedItem>()
                    val anchor = strokeSmoother.pendingPoints.firstOrNull()?.point
                    if (anchor != null) {
                        var currentBatchLocal = true

                        for (item in strokeSmoother.pendingPoints) {
                            val timeExceededInBatch = item.point.timestamp - anchor.timestamp > strokeSmoother.mergeDistance
                            val farFromAnchor = item.point.distanceTo(anchor) > ViewMetrics.density * 8.0f * 1.0f

                            if (timeExceededInBatch) currentBatchLocal = false
                            if (farFromAnchor) currentBatchLocal = false

                            if (currentBatchLocal) {
                                smoothedBatch.add(item)
                            } else {
                                if (smoothedBatch.isNotEmpty()) {
                                    val groupResult = strokeSmoother.smoothGroup(smoothedBatch)
                                    if (groupResult != null) {
                                        pending.addAll(groupResult)
                                    }
                                    smoothedBatch.clear()
                                }
                                pending.add(item)
                            }
                        }

                        if (smoothedBatch.isNotEmpty()) {
                            val groupResult = strokeSmoother.smoothGroup(smoothedBatch)
                            if (groupResult != null) {
                                pending.addAll(groupResult)
                            }
                        }
                    }

                    // The drawer decides whether the regrouped list replaces the buffer; either
                    // way the smoother stays bypassed for the rest of the stroke.
                    if (penDrawer.isRearrangeAllowed(pending)) {
                        strokeSmoother.pendingPoints.clear()
                        strokeSmoother.pendingPoints.addAll(pending)
                    }
                    strokeSmoother.isBypassed = true
                }
            }
            // With a pen or highlighter tool, unforced sampling, fill off and StrokeSampler
            // enabled, the move ends here: the drawer gets no point and nothing is invalidated.
            val isDirectTool = (!StrokeSampler.isForced &&
                (PenManager.getCurrentToolMode() == ToolMode.toolMode_ballPen
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_fountain
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_pencil
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter_squre
                    || PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter)
                && !PenManager.fillEnabled
                && StrokeSampler.isEnabled)
            if (isDirectTool) return
            // Low-latency drawers get no prediction; the overlay draws with the predicted point
            // instead. Other drawers receive it directly.
            if (penDrawer.canUseLowLatency()) {
                penDrawer.onPointerMove(pressure, point, null)
                lowLatencyView?.drawStroke(penDrawer, paint, point, predictedPoint, System.currentTimeMillis())
            } else {
                penDrawer.onPointerMove(pressure, point, predictedPoint)
            }
            directPathDrawing = true
        }

        invalidate()
    }

    /**
     * Ends a stroke and returns its outcome with the gesture stroke recorded since pen-down, which
     * may be null or left over from an earlier stroke. Lasso returns NONE only with no points;
     * otherwise it closes the lasso as onPenMove does, refreshes the highlight, asks the host to
     * set the tool and returns PEN.
     */
    fun onPenUp(pressure: Float, point: PointF): Pair<StrokeMode, PointBounds?> {
        isDrawing = false
        val cache = screenCache
        if (lassoMode) {
            if (lassoSelector.points.size <= 0) return StrokeMode.NONE to currentStroke
            lassoSelector.active = false
            val lassoPoints = lassoSelector.points
            val previousIndex = (lassoPoints.lastIndex - 1).coerceAtLeast(0)
            val prev: PointF
            val control: PointF
            if (lassoPoints.size > 0) {
                prev = PointF(lassoPoints[previousIndex].x, lassoPoints[previousIndex].y)
                val last = lassoPoints.last()
                control = PointF(last.x, last.y)
            } else {
                prev = PointF(point.x, point.y)
                control = PointF(point.x, point.y)
            }
            lassoPoints.add(PointF(point.x, point.y))
            lassoSelector.lassoPath.addSegment(prev, control, PointF(point.x, point.y))
            val selectionSamples = lassoSelector.sampleSelection(sampleCount, pageRect.width())
            if (selectionSamples != null) {
                val items = actionListener?.collectSelectedItems(pageIndex, selectionSamples)
                if (!items.isNullOrEmpty()) {
                    drawPathInfos(cache, items, pageRect.width())
                }
            }
            actionListener?.setCurrentTool(pageIndex)
            // When auto-deselect is on, the saved tool is the eraser and the eraser is not forced,
            // PenManager reselects the current tool.
            if (!PenManager.forceEraser && PenManager.penList.isAutoDeselect() &&
                PenManager.savedToolMode == ToolMode.toolMode_eraser
            ) {
                PenManager.reselectCurrentTool()
            }
        } else {
            // Outside lasso mode the result is NONE after a reset or when the drawer has no
            // points. Gesture classification runs on the absolute stroke with the final point
            // added, against the page size.
            mergeAirOverdrawPaths.clear()
            if (ignoreNextUp) { ignoreNextUp = false; return StrokeMode.NONE to currentStroke }
            if (!penDrawer.hasPathPoints()) return StrokeMode.NONE to currentStroke
            val pt = toAbsolutePoint(point)
            val gestureType = if (useLowLatencyMode()) {
                currentStroke?.points?.add(pt)
                val stroke = currentStroke
                if (stroke != null && stroke.points.isNotEmpty()) GestureClassifier.classify(
                    stroke,
                    SizeF(pageRect.width(), pageRect.height()),
                    ConfigManager.isGestureMode()
                ) else GestureType.None
            } else {
                GestureType.None
            }
            // A zigzag cancels the stroke through reset, which also sets ignoreNextUp, and reports
            // ZIGZAG.
            if (gestureType == GestureType.ZigZag) {
                reset()
                return StrokeMode.ZIGZAG to currentStroke
            }
            if (DebugFlags.debugSampling != 0) {
                pointHistory.addPoint(point)
            }
            penDrawer.onPointerUp(pressure, point)

            // Cleared before the check below, so the cache is always wiped and repainted with the
            // finished stroke, and onDraw switches to showing the bitmap.
            directPathDrawing = false
            // Low-latency drawers draw the final point, mark the overlay for hiding and clear the
            // shared rendering flag so onDrawForeground draws again; a SwitchingRunnable follows
            // 48 ms later.
            if (penDrawer.canUseLowLatency()) {
                lowLatencyView?.drawStroke(penDrawer, paint, point, null, System.currentTimeMillis())
                lowLatencyView?.let { lv ->
                    lv.hidePending = true
                    LowLatencySurfaceView.isRendering = false
                }
                postDelayed(SwitchingRunnable(3, this), 48L)
            }
            if (!directPathDrawing) {
                cache.canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // Eraser strokes go to the cache's masking canvas, all others to its main canvas,
                // each only when that canvas exists.
                if (cache.canvas != null && penDrawer !is CurvedLinePainter) {
                    penDrawer.drawPreview(cache.canvas!!, paint)
                }
                if (cache.maskingCanvas != null && penDrawer is CurvedLinePainter) {
                    penDrawer.drawPreview(cache.maskingCanvas!!, paint)
                }
            }
        }
        invalidate()
        return StrokeMode.PEN to currentStroke
    }

    /**
     * Skips foreground drawing while the overlay's shared isRendering flag is set.
     */
    override fun onDrawForeground(canvas: Canvas) {
        val lowLatency = LowLatencySurfaceView.isSupported()
        if (LowLatencySurfaceView.isRendering) {
            return
        }
        super.onDrawForeground(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        // In presentation mode each draw posts a UiTaskRunnable for this view.
        val presentationMode = ConfigManager.viewerSettings.viewMode
        if (presentationMode == PresentationMode.PRESENTATION.value) {
            post(UiTaskRunnable(14, this))
        }
        val p = strokePaint
        val cache = screenCache

        // Lasso hides a pending or rendering overlay, draws the cache bitmap at its origin, then
        // the kept split parts in their own colours with paint, then the cursor; the preview
        // branches below are skipped.
        if (lassoMode) {
            lowLatencyView?.let { lv ->
                if (lv.hidePending || LowLatencySurfaceView.isRendering) lv.hideSurface()
            }
            cache.bitmap?.let { bmp -> canvas.drawBitmap(bmp, cache.origin.x, cache.origin.y, p) }
            // Draw items previously split by the eraser while lasso mode is active
            if (mergeAirOverdrawPaths.isNotEmpty()) {
                for (entry in mergeAirOverdrawPaths.entries) {
                    for (item in entry.value) {
                        if (item is Shape) {
                            val drawer: DrawingObject = when (item.mode) {
                                PenType.fountain.value -> fountainDrawer
                                PenType.highlighter_squre.value -> squareHighlighterDrawer
                                else -> ballPenDrawer
                            }

                            drawer.drawWithPaint(item, canvas, paint, item.strokeColor)
                        } else if (item is DrawingShape) {
                            shapeDrawer.drawPathInfoWithPaint(item, canvas, paint, item.strokeColor)
                        }
                    }
                }
            }
            // Draw the eraser cursor at the last lasso point
            if (lassoSelector.active) {
                val pts = lassoSelector.points
                val lastPoint = pts.lastOrNull()

                if (lastPoint != null) {
                    // The cursor is a black disc with the stroke-scale diameter and a white disc
                    // inset by density pixels per side; scale 20 at density 2 gives radii 10 and
                    // 8.
                    val touchSize = PenManager.getPenStrokeScale()
                    val radius = touchSize / 2f
                    val touchDot = RectF(
                        lastPoint.x - radius, lastPoint.y - radius,
                        lastPoint.x + radius, lastPoint.y + radius
                    )

                    val drawPaint = lassoSelector.paint
                    drawPaint.color = Color.BLACK
                    canvas.drawOval(touchDot, drawPaint)

                    // Center dot (white)
                    val dotInset = ViewMetrics.density
                    touchDot.inset(dotInset, dotInset)
                    drawPaint.color = Color.WHITE
                    canvas.drawOval(touchDot, drawPaint)
                }
            }
            return
        }
        // A locked drawer previews straight onto the canvas while drawing; LinePathTool first gets
        // the page width as its scale.
        if (isDrawing && penDrawer.isDrawingLocked()) {
            val drawer = penDrawer
            if (drawer is LinePathTool) {
                drawer.scale = pageRect.width()
            }
            penDrawer.drawPreview(canvas, paint)
            return
        }
        // Live preview between pen-down and pen-up, with the overlay renderer given the last drawn
        // point index and time; after pen-up the cache bitmap is shown.
        if (directPathDrawing) {
            penDrawer.drawPreview(canvas, paint)
            lowLatencyView?.let { lv ->
                lv.renderer?.let { renderer ->
                    renderer.lastPointIndex = penDrawer.getPathInfo().points.lastIndex
                    renderer.lastDrawTime = System.currentTimeMillis()
                }
            }
        } else {
            cache.bitmap?.let { bmp -> canvas.drawBitmap(bmp, cache.origin.x, cache.origin.y, p) }
        }
    }

    fun setActionInterface(listener: WritingContentHost?) { actionListener = listener }
    fun setMaskingDrawer(value: Boolean) {}
    fun setPage(page: Int) { pageIndex = page }
    fun setPdfRotation(rotation: Float) { pdfRotation = rotation }

    /** Strokes the eraser split during this gesture, redrawn over the lasso (by object key). */
    val splitEraserOverdrawPaths: ArrayMap<String, MutableList<TypedAnnotation>> get() = mergeAirOverdrawPaths

    /**
     * Lays the view over page [page] at [rect] (the page view's pixels; [screen] is that view's
     * size) and takes up the current tool of PenManager, so a stroke starting now draws on it.
     */
    fun placeOnPage(page: Int, rect: RectF, screen: Size, zoom: Float) {
        // A different rect or screen size clears the cache; the comparison uses the old values, so
        // it runs before they are replaced. The rect is copied, so later changes to the caller's
        // object don't move the view.
        pageIndex = page
        if (pageRect != rect || screenSize != screen) clearSurfaceCache()
        pageRect = RectF(rect); screenSize = screen
        // Size is the rect size truncated to whole pixels; x and y put the view at the rect's
        // top-left.
        layoutParams = (layoutParams ?: android.view.ViewGroup.LayoutParams(0, 0)).apply {
            width = rect.width().toInt(); height = rect.height().toInt()
        }
        x = rect.left; y = rect.top
        val mode = PenManager.getCurrentToolMode()
        lassoMode = mode == ToolMode.toolMode_laso
        // Tool modes without their own drawer, lasso included, get the ball-pen drawer.
        penDrawer = when (mode) {
            ToolMode.toolMode_fountain -> fountainDrawer
            ToolMode.toolMode_highlighter_squre -> squareHighlighterDrawer
            ToolMode.toolMode_eraser -> eraserDrawer
            ToolMode.toolMode_shape -> shapeDrawer
            else -> ballPenDrawer
        }
        // Widths are in the page's pixels at this zoom, as the drawn stroke is.
        val width = if (mode == ToolMode.toolMode_eraser) PenManager.getPenStrokeScale() else PenManager.currentPenWidthPx
        // A pen width of 3 at zoom 2 configures a width of 6.
        penDrawer.configure(mode, PenManager.fillColor, false, false, PenManager.shapeType, PenManager.strokeColor, width * zoom)
    }

    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Replaces a stroke's points with the shape's, all at the stroke's first width; fountain
         * strokes become ball-pen, and the figure is set from the shape's path.
         */
        @JvmStatic
        fun applyShapeToDrawing(drawObj: Shape, shape: ShapeBase) {
            val width = drawObj.firstWidth
            drawObj.points.clear()
            for (p in shape.points) drawObj.points.add(StrokePoint(p.x, p.y, width))
            if (drawObj.mode == PenType.fountain.value)
                drawObj.setMode(PenType.ballPen.value)
            drawObj.setFigure(shape.path.value)
        }
    }
}

/** The editor's name for [active]: a cancelled touch clears it, with the points and path, as [PenDrawingView.reset] does. */
var LassoSelector.closed: Boolean
    get() = active
    set(value) {
        // Writing sets active alone; the points and path are left as they are.
        active = value
    }

/** The lasso's outline path, as [lassoPath]. */
val LassoSelector.pathBuilder: geometry.PathBuilder get() = lassoPath
