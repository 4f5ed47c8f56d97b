/*
 * Records pointer input into a drawing shape and draws it in two ways. Freeform and curve tools,
 * and pen tools while sampling, feed each point through a three-slot buffer (inputPoints,
 * curvePoints, pointIndex) that appends quadratic segments to smoothPath, with an optional
 * straight tail. Other shapes start with two points, a start and an end that follow the pointer.
 * On pointer up, the end point of a box or line is placed at the aspect-corrected corner from
 * SnapGuides, can then be overridden by guides from the document's other DrawingShape annotations,
 * and for line types is finally snapped to an axis. onPointerDown must come first, because it
 * clears the points and seeds either the buffer or the two endpoints that move and up then rely
 * on.
 */
package app.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import androidx.appcompat.app.u_2
import annotation.DrawingShape
import app.annotation.selection.SnapGuides
import app.control.AnnotationDashStyles
import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing.model.ShapeType
import app.drawing.model.ToolMode
import app.drawing2.StrokePoint
import app.input.StrokeSampler
import app.settings.ConfigManager
import com.belvirix.flexcilnote.writingView.WritingFragment
import debug.DebugFlags
import geometry.GeometryUtils
import stroke.RearrangedItem
import writing.pen.PenManager
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Builds one shape from pointer events. The shape data lives in the inherited shapeInfo, and the
 * fields below hold the smoothing state for freeform strokes.
 */
class ShapeTool : BaseShape() {
    /**
     * Holds the accumulated smoothed curve for freeform strokes. beginStroke creates it,
     * addStrokePoint extends it, and commit replaces it with an empty Path. While it is null,
     * buildPath returns an empty Path for freeform shapes.
     */
    private var smoothPath: Path? = null

    // Straight tail segment drawn from the last point along the given vector
    private var tailStart: PointF? = null

    /**
     * Set together with tailStart only when addStrokePoint receives a vector. buildPath draws the
     * tail only when both ends are non-null, and onPointerMove and clearPoints reset both.
     */
    private var tailEnd: PointF? = null

    // Last raw input points, used to detect direction reversals
    private val inputPoints = ArrayList<PointF>()

    // Control points of the smoothed quadratic curve
    private val curvePoints = ArrayList<PointF>()

    /**
     * Slot in both buffers that the next point fills. beginStroke sets it to 0, and it is never
     * allowed above 2. After slot 2 is filled and a segment is emitted, the buffers shift left and
     * the index drops back to 1.
     */
    private var pointIndex = 0

    /**
     * Factor applied to the tail vector. At 1 the tail ends at the last point plus the vector,
     * unchanged.
     */
    private val scale = 1.0f

    /**
     * Before returning a two-point shape, enlarges it when both half-extents are below the
     * minimums, and writes the change into shapeInfo in place. Example with minimum width and
     * height of 5: points (10,10) and (12,11) have half-extents 1 and 0.5, so the second point
     * becomes (20,20). A shape that is small in only one dimension is left unchanged.
     */
    override fun getShapeInfo(): DrawingShape {
        if (this.shapeInfo.points.size == 2) {
            val first = this.shapeInfo.points.firstOrNull() ?: StrokePoint()
            val last = this.shapeInfo.points.lastOrNull() ?: StrokePoint()
            // Enlarge a shape that is too small to be seen
            if (abs(first.x - last.x) / 2f < ViewMetrics.minShapeWidth && abs(first.y - last.y) / 2f < ViewMetrics.minShapeHeight) {
                this.shapeInfo.points[1] = StrokePoint(
                    first.x + ViewMetrics.minShapeWidth * 2f,
                    first.y + ViewMetrics.minShapeHeight * 2f,
                    first.width
                )
            }
        }
        return this.shapeInfo
    }

    /**
     * Fills both buffers with three placeholder points so that slots 0 to 2 can be indexed
     * directly. Afterwards the lists never change size; only their elements are replaced.
     */
    init {
        for (i in 0 until 3) {
            inputPoints.add(0, PointF(0.0f, 0.0f))
            curvePoints.add(0, PointF(0.0f, 0.0f))
        }
        pointIndex = 1
    }

    override fun hasPathPoints(): Boolean {
        return !this.shapeInfo.points.isEmpty()
    }

    /**
     * Starts a new stroke and discards any old points first. A freeform or curve stroke seeds the
     * smoothing buffer with one point. Other shapes take the pen's current shape type and get two
     * identical points, a start and an end, which later moves and the pointer-up pull apart.
     */
    override fun onPointerDown(pressure: Float, point: PointF) {
        clearPoints()
        if (this.isFreeformOrCurve()) {
            beginStroke(point)
        } else {
            // The shape type is read from the pen at press time.
            this.shapeInfo.shapeType = PenManager.shapeType.value
            this.shapeInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
            this.shapeInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
        }
    }

    /**
     * Any tail left by an earlier pointer-up is dropped on each move.
     */
    override fun onPointerMove(pressure: Float, point: PointF) {
        this.tailStart = null
        this.tailEnd = null

        // Points are sampled into the stroke in two cases: the tool is freeform or curve, or one
        // of the five pen modes is drawing with an active, unforced sampler and fill off.
        // drawPreview uses this same pen condition to choose its per-segment preview.
        if (this.isFreeformOrCurve() ||
            (StrokeSampler.isForced.not() &&
                    (PenManager.currentToolMode == ToolMode.toolMode_ballPen ||
                            PenManager.currentToolMode == ToolMode.toolMode_fountain ||
                            PenManager.currentToolMode == ToolMode.toolMode_pencil ||
                            PenManager.currentToolMode == ToolMode.toolMode_highlighter_squre ||
                            PenManager.currentToolMode == ToolMode.toolMode_highlighter) &&
                    !PenManager.fillEnabled &&
                    StrokeSampler.isStrokeActive
                    )

        ) {
            // Freeform and curve strokes always go through the smoothing buffer. Otherwise the
            // first few points seed the curve and later points are appended as raw samples.
            if (this.isFreeformOrCurve() || this.shapeInfo.points.size <= 3) {
                this.addStrokePoint(point, null)
            } else {
                this.shapeInfo.points.add(
                    StrokePoint(
                        point.x,
                        point.y,
                        strokeScale
                    )
                )
            }
            return
        }
        // Other shapes only move the end point, so the start stays where the pointer went down.
        // The size check skips a move that arrives with fewer than two points.
        if (this.shapeInfo.points.size > 1) {
            this.shapeInfo.points[1] = StrokePoint(point.x, point.y, strokeScale)
        }
    }

    /**
     * Freeform and curve strokes receive their final point, and controlPoint, when given, becomes
     * the tail vector. For other shapes the end point is resolved in order: the aspect-corrected
     * corner, then a snap-guide result that overrides it, then axis snapping for line types.
     */
    override fun onPointerUp(pressure: Float, point: PointF, controlPoint: PointF?) {
        if (this.isFreeformOrCurve()) {
            this.addStrokePoint(point, controlPoint)
            return
        }

        if (this.shapeInfo.points.firstOrNull() != null) {
            // A missing end point is filled in from the release position so that index 1 can be
            // assigned below.
            if (shapeInfo.points.getOrNull(1) == null) {
                shapeInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
            }

            // ShapeType.shape takes the raw release point with no snapping at all.
            if (shapeType == ShapeType.shape) {
                shapeInfo.points[1] = StrokePoint(point.x, point.y, strokeScale)
                return
            }

            // Line-like types snap a single target point against nearby annotations. All other
            // types pass their whole box to collectSnapGuides.
            val isLinetypeShape = shapeType == ShapeType.line ||
                    shapeType == ShapeType.arrow ||
                    shapeType == ShapeType.curve ||
                    shapeType == ShapeType.polyline ||
                    shapeType == ShapeType.polylinecurve
            val startPoint = shapeInfo.points.getOrNull(0)?.toPointF() ?: return
            // The direction is an ObjectEditMode ordinal that picks which corner of the box follows
            // the pointer.
            val direction = SnapGuides.getResizeDirection(point, startPoint)
            // Bounding box of the start and end points
            val rect = arrayListOf(startPoint, point).let { points ->
                var minX = Float.MAX_VALUE
                // Min and max start at opposite extremes so the first candidate sets both.
                // Example: start (30,40) and release (10,50) give left 10, top 40, right 30,
                // bottom 50.
                var maxX = -Float.MAX_VALUE
                var maxY = -Float.MAX_VALUE
                var minY = Float.MAX_VALUE
                for (candidate in points) {
                    if (minX > candidate.x) {
                        minX = candidate.x
                    }
                    if (maxX < candidate.x) {
                        maxX = candidate.x
                    }
                    if (minY > candidate.y) {
                        minY = candidate.y
                    }
                    if (maxY < candidate.y) {
                        maxY = candidate.y
                    }
                }
                RectF(minX, minY, maxX, maxY)
            }

            // Adjusts the box for the drag direction and the shape's rotation. When this returns
            // null, the corner lookups below fall back to the raw release point.
            val resizedRect = SnapGuides.resizeRectByAspect(
                rect,
                direction,
                this.shapeInfo.rotation
            )

            // checkPoint is the snapped end point. It is null when snapping is disabled, no
            // document is set, or no guide matched.
            val checkPoint = if (isLinetypeShape) {
                // Guides from the previous pass are cleared first, so activeGuides holds only the
                // matches from this release.
                SnapGuides.clearGuides()
                // Snapping runs only when viewer settings are enabled and SnapGuides has a
                // document.
                if (ConfigManager.viewerSettings.isEnabled() && SnapGuides.document != null) {
                    // Picks the corner of the resized box that matches the direction. Any other
                    // direction value gives null.
                    val anchorPoint = if (resizedRect != null) {
                        if (direction == WritingFragment.ObjectEditMode.RESIZING_RT.ordinal) {
                            PointF(resizedRect.right, resizedRect.top)
                        } else if (direction == WritingFragment.ObjectEditMode.RESIZING_LT.ordinal) {
                            PointF(resizedRect.left, resizedRect.top)
                        } else if (direction == WritingFragment.ObjectEditMode.RESIZING_RB.ordinal) {
                            PointF(resizedRect.right, resizedRect.bottom)
                        } else if (direction == WritingFragment.ObjectEditMode.RESIZING_LB.ordinal) {
                            PointF(resizedRect.left, resizedRect.bottom)
                        } else {
                            null
                        }
                    } else {
                        // Without a resized box, the shared anchor is reset as well.
                        SnapGuides.anchorPoint = null
                        null
                    }

                    // The shared anchor is set only when it is empty, so a value kept from an
                    // earlier call survives and serves as a fallback coordinate below.
                    if (SnapGuides.anchorPoint == null) {
                        SnapGuides.anchorPoint = anchorPoint
                    }

                    // Snapping targets the corner when one exists, otherwise the raw release
                    // point.
                    val target = anchorPoint ?: point
                    val center = PointF()
                    val document = SnapGuides.document
                    val activeGuides = SnapGuides.activeGuides
                    if (document != null) {
                        // Each key returned by eraseAnnotationCommit is looked up, and annotations
                        // that are not DrawingShape are skipped.
                        for (key in document.eraseAnnotationCommit()) {
                            (document.findAnnotation(key) as? DrawingShape)?.let { shape ->
                                if (!shape.isPolylineType() && !shape.isLineLike) {
                                    if (shape.points.equals(target)) {
                                        return@let
                                    }
                                    // Points are scaled by the zoom, then the bounds grow by half
                                    // the first point's width, with a floor of 1, so a thin stroke
                                    // still has an edge to match. Example: width 6 grows by 3, and
                                    // width 0.5 grows by 1.
                                    val scaledPoints = GeometryUtils.scaleCircularPoints(
                                        SnapGuides.zoomScale,
                                        shape.points,
                                        false
                                    )
                                    val expandedSegmentBounds = GeometryUtils.expandedSegmentBounds(
                                        scaledPoints,
                                        maxOf(1f, (scaledPoints.firstOrNull()?.width ?: 0f) / 2.0f)
                                    )
                                    SnapGuides.snapToRectEdgesLoose(
                                        target,
                                        GeometryUtils.scaleRect(
                                            expandedSegmentBounds,
                                            u_2.b
                                        )
                                    )
                                    return@let
                                }

                                // Vertex collection for this shape stops once two guides are
                                // active. The break leaves only this inner loop, so later
                                // annotations are still visited.
                                for (vertex in shape.points) {
                                    if (activeGuides.size >= 2) {
                                        break
                                    }
                                    val vertexPoint = vertex.toPointF()
                                    if (vertexPoint == center) {
                                        continue
                                    }
                                    // Each vertex goes through the same zoom scaling and bounds
                                    // helpers, so it can be matched against the target like an
                                    // edge.
                                    val scaledRect = GeometryUtils.scaleRect(
                                        GeometryUtils.boundsOfPointList(
                                            GeometryUtils.scaleCircularPoints(
                                                SnapGuides.zoomScale,
                                                arrayListOf(vertex),
                                                false
                                            )
                                        ),
                                        u_2.b
                                    )
                                    SnapGuides.snapToRectEdgesLoose(target, scaledRect)
                                }
                            }
                        }
                    }

                    var result: PointF?
                    if (activeGuides.isNotEmpty()) {
                        result = null
                        // Guides apply in list order. LEFT and RIGHT types set x, TOP and BOTTOM
                        // types set y, and a later guide on the same axis overwrites an earlier
                        // one. The other coordinate comes from the previous result, else the
                        // shared anchor, else the corner, else the release point. Example with no
                        // corner: release (105,48), LEFT_LEFT at left 100, then TOP_TOP at top 50
                        // give (100,48) and then (100,50).
                        for (guide in activeGuides) {
                            val targetRect = guide.targetRect
                            val previous = result
                            when (guide.guideType) {
                                SnapGuides.GuideType.LEFT_LEFT.ordinal -> {
                                    result = PointF(targetRect.left, result?.y ?: point.y)
                                    // When a corner exists, the release point is never used for
                                    // the coordinate the guide leaves unchanged.
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            targetRect.left,
                                            previous?.y ?: SnapGuides.anchorPoint?.y ?: anchorPoint.y
                                        )
                                    }
                                }
                                SnapGuides.GuideType.LEFT_RIGHT.ordinal -> {
                                    result = PointF(targetRect.right, result?.y ?: point.y)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            targetRect.right,
                                            previous?.y ?: SnapGuides.anchorPoint?.y ?: anchorPoint.y
                                        )
                                    }
                                }
                                SnapGuides.GuideType.RIGHT_LEFT.ordinal -> {
                                    result = PointF(targetRect.left, result?.y ?: point.y)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            targetRect.left,
                                            previous?.y ?: SnapGuides.anchorPoint?.y ?: anchorPoint.y
                                        )
                                    }
                                }
                                SnapGuides.GuideType.RIGHT_RIGHT.ordinal -> {
                                    result = PointF(targetRect.right, result?.y ?: point.y)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            targetRect.right,
                                            previous?.y ?: SnapGuides.anchorPoint?.y ?: anchorPoint.y
                                        )
                                    }
                                }
                                SnapGuides.GuideType.TOP_TOP.ordinal -> {
                                    result = PointF(result?.x ?: point.x, targetRect.top)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            previous?.x ?: SnapGuides.anchorPoint?.x ?: anchorPoint.x,
                                            targetRect.top
                                        )
                                    }
                                }
                                SnapGuides.GuideType.TOP_BOTTOM.ordinal -> {
                                    result = PointF(result?.x ?: point.x, targetRect.bottom)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            previous?.x ?: SnapGuides.anchorPoint?.x ?: anchorPoint.x,
                                            targetRect.bottom
                                        )
                                    }
                                }
                                SnapGuides.GuideType.BOTTOM_TOP.ordinal -> {
                                    result = PointF(result?.x ?: point.x, targetRect.top)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            previous?.x ?: SnapGuides.anchorPoint?.x ?: anchorPoint.x,
                                            targetRect.top
                                        )
                                    }
                                }
                                SnapGuides.GuideType.BOTTOM_BOTTOM.ordinal -> {
                                    result = PointF(result?.x ?: point.x, targetRect.bottom)
                                    if (anchorPoint != null) {
                                        result = PointF(
                                            previous?.x ?: SnapGuides.anchorPoint?.x ?: anchorPoint.x,
                                            targetRect.bottom
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        result = null
                    }
                    result
                } else {
                    null
                }
            } else {
                // sourceEndPoint is the end point left by the last move, not the release point.
                // The release point only went into the box rect.
                val sourceEndPoint = shapeInfo.points[1].toPointF()
                val strokeScale = this.strokeScale
                SnapGuides.clearGuides()
                // Box shapes follow the same rule: no snapping unless viewer settings are enabled
                // and a document is set.
                if (ConfigManager.viewerSettings.isEnabled() && SnapGuides.document != null) {
                    val document2 = SnapGuides.document
                    val keys = document2?.eraseAnnotationCommit() ?: emptyList()
                    for (key in keys) {
                        val annotation = SnapGuides.document!!.findAnnotation(key)
                        (annotation as? DrawingShape)?.let { shape ->
                            val scaledPoints = GeometryUtils.scaleCircularPoints(
                                SnapGuides.zoomScale,
                                shape.points,
                                false
                            )
                            val expandedSegmentBounds = GeometryUtils.expandedSegmentBounds(
                                scaledPoints,
                                maxOf(1f, (scaledPoints.firstOrNull()?.width ?: 0f) / 2.0f)
                            )
                            // Passes the box being drawn, the drag direction, each annotation's
                            // expanded and scaled bounds, and the stroke scale to
                            // collectSnapGuides, which fills activeGuides.
                            SnapGuides.collectSnapGuides(
                                rect,
                                direction,
                                GeometryUtils.scaleRect(expandedSegmentBounds, u_2.b),
                                strokeScale,
                                true
                            )
                        }
                    }

                    val activeGuides2 = SnapGuides.activeGuides
                    if (activeGuides2.isNotEmpty()) {
                        // Shifts the snapped coordinate by half the stroke scale: LEFT_ and TOP_
                        // guides add it, and RIGHT_ and BOTTOM_ guides subtract it. Example:
                        // stroke scale 4 and target left 100 give x 102 for LEFT_LEFT and x 98 for
                        // RIGHT_LEFT. The unset coordinate comes from the previous result, else
                        // the current end point.
                        val axisValue = strokeScale / 2.0f
                        var result2: PointF? = null
                        for (guide in activeGuides2) {
                            val targetRect = guide.targetRect
                            when (guide.guideType) {
                                SnapGuides.GuideType.LEFT_LEFT.ordinal -> {
                                    result2 = PointF(targetRect.left + axisValue, result2?.y ?: sourceEndPoint.y)
                                }
                                SnapGuides.GuideType.LEFT_RIGHT.ordinal -> {
                                    result2 = PointF(targetRect.right + axisValue, result2?.y ?: sourceEndPoint.y)
                                }
                                SnapGuides.GuideType.RIGHT_LEFT.ordinal -> {
                                    result2 = PointF(targetRect.left - axisValue, result2?.y ?: sourceEndPoint.y)
                                }
                                SnapGuides.GuideType.RIGHT_RIGHT.ordinal -> {
                                    result2 = PointF(targetRect.right - axisValue, result2?.y ?: sourceEndPoint.y)
                                }
                                SnapGuides.GuideType.TOP_TOP.ordinal -> {
                                    result2 = PointF(result2?.x ?: sourceEndPoint.x, targetRect.top + axisValue)
                                }
                                SnapGuides.GuideType.TOP_BOTTOM.ordinal -> {
                                    result2 = PointF(result2?.x ?: sourceEndPoint.x, targetRect.bottom + axisValue)
                                }
                                SnapGuides.GuideType.BOTTOM_TOP.ordinal -> {
                                    result2 = PointF(result2?.x ?: sourceEndPoint.x, targetRect.top - axisValue)
                                }
                                SnapGuides.GuideType.BOTTOM_BOTTOM.ordinal -> {
                                    result2 = PointF(result2?.x ?: sourceEndPoint.x, targetRect.bottom - axisValue)
                                }
                            }
                        }
                        result2
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            // Priority is the snapped point, then the resized box's corner for the direction, then
            // the raw release point.
            val resolvedPoint = if (checkPoint != null) {
                StrokePoint(checkPoint.x, checkPoint.y, strokeScale)
            } else {
                (if (resizedRect != null) {
                    if (direction == WritingFragment.ObjectEditMode.RESIZING_RT.ordinal) {
                        StrokePoint(resizedRect.right, resizedRect.top, strokeScale)
                    } else if (direction == WritingFragment.ObjectEditMode.RESIZING_LT.ordinal) {
                        StrokePoint(resizedRect.left, resizedRect.top, strokeScale)
                    } else if (direction == WritingFragment.ObjectEditMode.RESIZING_LB.ordinal) {
                        StrokePoint(resizedRect.left, resizedRect.bottom, strokeScale)
                    } else if (direction == WritingFragment.ObjectEditMode.RESIZING_RB.ordinal) {
                        StrokePoint(resizedRect.right, resizedRect.bottom, strokeScale)
                    } else {
                        null
                    }
                } else {
                    null
                }) ?: StrokePoint(point.x, point.y, strokeScale)
            }

            shapeInfo.points[1] = resolvedPoint
            // Box shapes end here. Line types go on to axis snapping.
            if (!isLinetypeShape) {
                return
            }

            val point0 = shapeInfo.points.getOrNull(0)

            // Only axisEnd is written back after axis snapping, so the start point in shapeInfo is
            // not changed here.
            if (point0 != null) {
                val axisStart = PointF(point0.x, point0.y)
                val axisEnd = PointF(shapeInfo.points[1].x, shapeInfo.points[1].y)
                if (ConfigManager.viewerSettings.isEnabled()) {
                    BaseShape.snapPointsToAxis(axisStart, axisEnd)
                }
                shapeInfo.points[1] = StrokePoint(axisEnd.x, axisEnd.y, strokeScale)
            }
        }
    }

    /**
     * Rebuilds the freeform stroke from reordered points. It needs at least three points and a
     * free-drawable tool; otherwise it returns false and leaves the shape untouched. The first
     * point seeds the buffer, the middle points go through addStrokePoint, and the last point is
     * not added.
     */
    override fun isRearrangeAllowed(rearranged: ArrayList<RearrangedItem>): Boolean {
        if (rearranged.size < 3) {
            return false
        }
        if (!isFreeDrawable()) {
            return false
        }
        // In debug mode, copies the shape's current points so that those matched by a rearranged
        // point can be removed. The points left over are stored in debugPointsFirst.
        val debugGuidePoints = ArrayList<PointF>()
        if (DebugFlags.debugEnabled) {
            for (point in shapeInfo.points) {
                debugGuidePoints.add(PointF(point.x, point.y))
            }
        }

        clearPoints()
        val lastIndex = rearranged.size - 1
        for (index in rearranged.indices) {
            val point = rearranged[index].point
            if (DebugFlags.debugEnabled) {
                var pointToRemove: PointF? = null
                // The last equal candidate wins, and at most one copy is removed per rearranged
                // point.
                for (pointCandidate in debugGuidePoints) {
                    if (pointCandidate.x == point.x && pointCandidate.y == point.y) {
                        pointToRemove = pointCandidate
                    }
                }
                pointToRemove?.let { debugGuidePoints.remove(it) }
            }

            when (index) {
                0 -> beginStroke(PointF(point.x, point.y))
                lastIndex -> {}
                else -> addStrokePoint(PointF(point.x, point.y), null)
            }
        }
        if (DebugFlags.debugEnabled) {
            debugPointsFirst.add(debugGuidePoints.toMutableList())
        }
        return true
    }

    /**
     * Draws with a fresh Paint, so no settings carry over from the caller.
     */
    fun drawPathInfoWithColor(pathInfo: DrawingShape, canvas: Canvas, color: Int) {
        drawPathInfoWithPaint(pathInfo, canvas, Paint(), color)
    }

    /**
     * Sets up an anti-aliased stroke whose width, cap and dash come from the shape. It then
     * rotates the canvas by the shape's rotation about the center of its curve points, or of its
     * points when there are no curve points. save and restore keep the rotation from reaching
     * later drawing on the same canvas.
     */
    fun drawPathInfoWithPaint(pathInfo: DrawingShape, canvas: Canvas, paint: Paint, color: Int) {
        paint.isAntiAlias = true
        paint.strokeCap = AnnotationDashStyles.dashCap(pathInfo.dashType)
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = pathInfo.lastPointSize
        paint.pathEffect = AnnotationDashStyles.dashEffect(pathInfo.dashType, pathInfo.lastPointSize)
        canvas.save()
        var points: List<StrokePoint>? = pathInfo.curvePoints
        if (points == null) {
            points = pathInfo.points
        }
        val shapeBounds = GeometryUtils.boundsOfPointList(points)
        canvas.rotate(GeometryUtils.radiansToDegrees(pathInfo.rotation), shapeBounds.centerX(), shapeBounds.centerY())
        drawShape(canvas, paint, pathInfo, false)
        canvas.restore()
    }

    /**
     * Same setup as drawPathInfoWithPaint with its own Paint, except that it passes true as
     * drawShape's last argument.
     */
    fun drawPathInfoRotated(pathInfo: DrawingShape, canvas: Canvas, drawColor: Int) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeCap = AnnotationDashStyles.dashCap(pathInfo.dashType)
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = drawColor
        paint.strokeWidth = pathInfo.lastPointSize
        paint.pathEffect = AnnotationDashStyles.dashEffect(pathInfo.dashType, pathInfo.lastPointSize)

        val shapeBounds = if (pathInfo.curvePoints == null) {
            GeometryUtils.boundsOfPointList(pathInfo.points)
        } else {
            GeometryUtils.boundsOfPointList(pathInfo.curvePoints!!)
        }

        val rotationDegrees = GeometryUtils.radiansToDegrees(pathInfo.rotation)
        canvas.save()
        canvas.rotate(rotationDegrees, shapeBounds.centerX(), shapeBounds.centerY())
        drawShape(canvas, paint, pathInfo, true)
        canvas.restore()
    }

    /**
     * Resets the buffer to slot 0, stores the point as both the first curve point and the first
     * input, and starts a new smoothPath at that point. Values left in slots 1 and 2 from an
     * earlier stroke are overwritten before they are read.
     */
    private fun beginStroke(point: PointF) {
        pointIndex = 0
        curvePoints[0] = point
        inputPoints[pointIndex] = point
        shapeInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
        smoothPath = Path().also { path ->
            path.moveTo(point.x, point.y)
        }
    }

    /**
     * Stores the point in the next slot and appends it to shapeInfo.points. Once slots 0 to 2 are
     * full, one quadratic segment goes onto smoothPath. Example: after A(0,0), B(10,0) and
     * C(20,10), the segment bends toward (10,0) and ends at (15,5). The slots then hold (15,5) and
     * C, ready for the next point.
     */
    private fun addStrokePoint(point: PointF, tailVector: PointF?) {
        // After beginStroke, the first call fills slot 1. Each later call fills slot 2 and then
        // shifts back to 1.
        pointIndex = minOf(pointIndex + 1, 2)
        curvePoints[pointIndex] = point
        inputPoints[pointIndex] = point
        shapeInfo.points.add(StrokePoint(point.x, point.y, strokeScale))
        // Only a call that is given a vector leaves a tail.
        if (tailVector == null) {
            tailStart = null
            tailEnd = null
        } else {
            tailStart = PointF(point.x, point.y)
            tailEnd = PointF(
                point.x + tailVector.x * scale,
                point.y + tailVector.y * scale
            )
        }
        // While only slot 1 is filled, nothing is appended to smoothPath; a curve segment waits
        // for a third point.
        if (pointIndex == 1) {
            if (curvePoints.size < 2) {
                val path = Path().also { path ->
                    path.moveTo(curvePoints[0].x, curvePoints[0].y)
                    path.lineTo(curvePoints[1].x, curvePoints[1].y)
                }
                this.smoothPath?.apply {
                    moveTo(curvePoints[0].x, curvePoints[0].y)
                    lineTo(curvePoints[1].x, curvePoints[1].y)
                }
            }
        } else if (pointIndex == 2 && this.smoothPath != null) {
            // Unit direction of the last two input steps. A step whose length truncates to 0,
            // meaning shorter than 1, is left unnormalized.
            var firstDirection = PointF(inputPoints[1].x - inputPoints[0].x, inputPoints[1].y - inputPoints[0].y)
            if (firstDirection.length().toInt() != 0) {
                firstDirection = PointF(firstDirection.x / firstDirection.length(), firstDirection.y / firstDirection.length())
            }
            var secondDirection = PointF(inputPoints[2].x - inputPoints[1].x, inputPoints[2].y - inputPoints[1].y)
            if (secondDirection.length().toInt() != 0) {
                secondDirection = PointF(secondDirection.x / secondDirection.length(), secondDirection.y / secondDirection.length())
            }
            // A dot product near -1 means the second step points back along the first. For
            // example, (1,0) followed by (-1,0) gives -1.
            val dotProduct = (firstDirection.x * secondDirection.x) + (firstDirection.y * secondDirection.y)
            val path = Path()
            val centerPoint = midpoint(curvePoints[1], curvePoints[2])
            path.moveTo(curvePoints[0].x, curvePoints[0].y)
            val pointPlus = midpoint(curvePoints[0], curvePoints[1])
            path.quadTo(curvePoints[0].x, curvePoints[0].y, pointPlus.x, pointPlus.y)
            path.quadTo(curvePoints[1].x, curvePoints[1].y, centerPoint.x, centerPoint.y)
            this.smoothPath?.apply {
                // An empty smoothPath, as after commit, restarts at slot 0 with a degenerate quad
                // to the first midpoint.
                if (this.isEmpty) {
                    val startMidpoint = midpoint(curvePoints[0], curvePoints[1])
                    moveTo(curvePoints[0].x, curvePoints[0].y)
                    quadTo(curvePoints[0].x, curvePoints[0].y, startMidpoint.x, startMidpoint.y)
                } else if (dotProduct > -1.0001f && dotProduct < -0.9999f) {
                    // The stroke reverses its direction: start a new subpath
                    moveTo(curvePoints[0].x, curvePoints[0].y)
                }
                // Each segment ends at the midpoint of the last two curve points and bends toward
                // slot 1, so consecutive segments join at midpoints.
                quadTo(curvePoints[1].x, curvePoints[1].y, centerPoint.x, centerPoint.y)
            }
            // Shifts the buffers: the midpoint becomes the next segment's start and the newest
            // point becomes the next control point, which frees slot 2 for the next input.
            curvePoints[0] = centerPoint
            curvePoints[1] = curvePoints[2]
            inputPoints[0] = inputPoints[1]
            inputPoints[1] = inputPoints[2]
            pointIndex = 1
        }
    }

    /**
     * Clears only the shape's points and the tail. The buffers and smoothPath are left as they
     * are.
     */
    override fun clearPoints() {
        shapeInfo.points.clear()
        tailStart = null
        tailEnd = null
    }

    /**
     * Replaces smoothPath with an empty path. addStrokePoint detects it through isEmpty and
     * restarts from slot 0.
     */
    override fun commit() {
        smoothPath = Path()
    }

    /**
     * For non-freeform shapes, returns one segment from point 0 to point 1, so any further sampled
     * points are not part of it. When exactly two points lie closer than the minimum width, point
     * 1 first moves to the start plus the minimum width and height; for example, start (10,10)
     * with minimums 5 and 5 gives (15,15).
     */
    override fun buildPath(): Path {
        val path: Path
        if (!isFreeformOrCurve()) {
            val path2 = Path()
            if (shapeInfo.points.size > 1) {
                if (shapeInfo.points.size == 2) {
                    val first = shapeInfo.points.firstOrNull()!!.toPointF()
                    val lastPoint = shapeInfo.points.lastOrNull()!!.toPointF()
                    // Give a too short line a minimal length
                    if (sqrt((lastPoint.x.toDouble() - first.x).pow(2.0) + (lastPoint.y.toDouble() - first.y).pow(2.0)).toFloat() < ViewMetrics.minShapeWidth) {
                        shapeInfo.points[1] = StrokePoint(shapeInfo.points.firstOrNull()!!.x + ViewMetrics.minShapeWidth, shapeInfo.points.firstOrNull()!!.y + ViewMetrics.minShapeHeight, shapeInfo.points.firstOrNull()!!.width)
                    }
                }
                path2.moveTo(shapeInfo.points[0].x, shapeInfo.points[0].y)
                path2.lineTo(shapeInfo.points[1].x, shapeInfo.points[1].y)
            }
            val result = Path()
            result.addPath(path2)
            return result
        }
        // A copy is returned, so adding the tail never changes smoothPath itself. With no
        // smoothPath, the result is an empty Path.
        path = this.smoothPath?.let { shapePath ->
            Path().also { result ->
                result.addPath(shapePath)
                if (tailStart != null && tailEnd != null) {
                    val path3 = Path().also { tail ->
                        tail.moveTo(tailStart!!.x, tailStart!!.y)
                        tail.lineTo(tailEnd!!.x, tailEnd!!.y)
                    }
                    result.addPath(path3)
                }
            }
        } ?: return Path()
        return path
    }

    override fun drawShapeOnCanvas(pathInfo: DrawingShape, canvas: Canvas) {
        drawPathInfoWithColor(pathInfo, canvas, pathInfo.strokeColor)
    }

    /**
     * Temporarily sets cap and dash from the shape and draws the live preview in one of four ways.
     * The caller's cap and path effect are put back before the pen branch returns and at the end
     * of the method.
     */
    override fun drawPreview(canvas: Canvas, paint: Paint) {
        val strokeCap = paint.strokeCap
        val pathEffect = paint.pathEffect

        paint.strokeCap = AnnotationDashStyles.dashCap(shapeInfo.dashType)
        paint.pathEffect = AnnotationDashStyles.dashEffect(shapeInfo.dashType, shapeInfo.lastPointSize)

        // Pen sampling case: each pair of consecutive points is drawn as its own path on top of
        // the whole built path, so the built path is redrawn once per segment. A shape with one
        // point or none draws nothing here.
        if (!StrokeSampler.isForced && (PenManager.currentToolMode == ToolMode.toolMode_ballPen || PenManager.currentToolMode == ToolMode.toolMode_fountain || PenManager.currentToolMode == ToolMode.toolMode_pencil || PenManager.currentToolMode == ToolMode.toolMode_highlighter_squre || PenManager.currentToolMode == ToolMode.toolMode_highlighter) && !PenManager.fillEnabled && StrokeSampler.isStrokeActive) {
            val shapePath = buildPath()
            for (index in 0 until shapeInfo.points.size - 1) {
                val tempPath = Path().also { temp ->
                    temp.addPath(shapePath)
                    val firstPoint = shapeInfo.points.getOrNull(index)
                    val secondPoint = shapeInfo.points.getOrNull(index + 1)
                    if (firstPoint != null && secondPoint != null) {
                        // Equal consecutive points add no segment, but the built path is still
                        // drawn.
                        if (firstPoint != secondPoint) {
                            temp.moveTo(firstPoint.x, firstPoint.y)
                            temp.lineTo(secondPoint.x, secondPoint.y)
                        }
                        canvas.drawPath(temp, paint)
                    } else {
                        canvas.drawPath(shapePath, paint)
                    }
                }
            }
            // This branch restores the paint's cap and effect and returns early.
            paint.strokeCap = strokeCap
            paint.pathEffect = pathEffect
            return
        } else if (isFreeformOrCurve()) {
            paint.style = Paint.Style.STROKE
            val path = buildPath()
            getShapePointsInternal().size
            canvas.drawPath(path, paint)
        } else if (shapeInfo.shapeType == ShapeType.arrow.value || shapeInfo.shapeType == ShapeType.line.value || shapeInfo.shapeType == ShapeType.curve.value) {
            drawShape(canvas, paint, shapeInfo, false)
            val lastPoint = shapeInfo.points.lastOrNull()?.toPointF() ?: return
            val firstPoint = shapeInfo.points.firstOrNull()?.toPointF() ?: return
            val bounds = GeometryUtils.boundsOfPointList(shapeInfo.points)
            if (ConfigManager.viewerSettings.isEnabled()) {
                DrawingResources.drawDashedGuideLine(canvas, lastPoint, firstPoint)
                SnapGuides.drawResizeGuides(canvas, bounds)
            }
        } else {
            // Box shapes draw the shape, then, when viewer settings are enabled, a resize guide
            // for the drag direction found from the end and start points, with 0.0 as its last
            // argument.
            drawShape(canvas, paint, shapeInfo, false)
            val lastPoint = shapeInfo.points.lastOrNull()?.toPointF() ?: return
            val firstPoint = shapeInfo.points.firstOrNull()?.toPointF() ?: return
            val direction = SnapGuides.getResizeDirection(lastPoint, firstPoint)
            val bounds = GeometryUtils.boundsOfPointList(shapeInfo.points)
            if (ConfigManager.viewerSettings.isEnabled()) {
                DrawingResources.drawResizeGuide(canvas, bounds, direction, 0.0)
                SnapGuides.drawResizeGuides(canvas, bounds)
            }
        }

        paint.strokeCap = strokeCap
        paint.pathEffect = pathEffect
    }
}
