package annotation

import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing2.PointData
import app.drawing2.StrokePoint
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.GeometryUtils

/**
 * A pen or highlighter stroke on a page, optionally recognised as a figure (line, rectangle…).
 * Each point carries its own width. Page files save it through JDrawingTypeAdapterForSerialize,
 * which stores the points relative to [topLeft].
 */
class Shape : TypedAnnotation {
    @Expose
    @SerializedName("figure")
    var figure: Int = FigureType.none.value

    /** The pen (PenType value) the stroke was drawn with. */
    @Expose
    @SerializedName("mode")
    var mode: Int = PenType.ballPen.value

    @Expose
    @SerializedName("dashtype")
    var dashType: Int = LineStyle.LINE.value

    @Expose
    @SerializedName("strokeColor")
    var strokeColor: Int = Color.BLACK

    @Expose
    @SerializedName("fillColor")
    var fillColor: Int = 0

    @Expose
    @SerializedName("scale")
    var scale: PointData = PointData(1.0f, 1.0f)

    @Expose
    @SerializedName("points")
    var points: MutableList<StrokePoint> = ArrayList()

    /** Rotation in radians. */
    @Expose
    @SerializedName("rotate")
    var rotate: Double = 0.0

    /** Rotation when a rotate gesture began; [addRotation] measures from it. */
    var baseRotation: Double? = null

    constructor(type: AnnotationType) : super(type)

    constructor(type: AnnotationType, figure: FigureType, strokeColor: Int) : super(type) {
        this.figure = figure.value
        this.strokeColor = strokeColor
    }

    constructor(type: AnnotationType, mode: PenType, figure: FigureType, strokeColor: Int) : this(type, figure, strokeColor) {
        this.mode = mode.value
    }

    /**
     * Copies a stroke into page-width units (normalize) or back into page pixels. Both axes and the
     * widths are scaled by the page width only, as the other page objects do.
     */
    constructor(source: Shape, size: SizeF, normalize: Boolean) : super(AnnotationType.fromValue(source.type)) {
        figure = source.figure
        mode = source.mode
        dashType = source.dashType
        strokeColor = source.strokeColor
        fillColor = source.fillColor
        scale = PointData(source.scale.x, source.scale.y)
        rotate = source.rotate
        baseRotation = source.baseRotation
        val factor = if (normalize) 1.0f / (if (size.width == 0.0f) 1.0f else size.width) else size.width
        for (p in source.points) {
            points.add(StrokePoint(p.x * factor, p.y * factor, p.width * factor))
        }
    }

    /** Smallest x and y over the points, taken separately; the origin of the saved point data. */
    val topLeft: PointData
        get() {
            if (points.isEmpty()) return PointData(0.0f, 0.0f)
            return PointData(points.minOf { it.x }, points.minOf { it.y })
        }

    /** The points encoded relative to [topLeft], as saved under "points". */
    val data: String
        get() = PathCodec.encodePoints(topLeft, points)

    /** Appends the points of saved data; they stay relative until the reader adds the start back. */
    fun loadData(data: String) {
        PathCodec.decodePoints(data, points)
    }

    /** Bounds of the stroke at the scale of the first hit test; cleared when the points change. */
    @Expose(deserialize = false, serialize = false)
    var cachedBounds: RectF? = null

    /**
     * The stroke's area at the scale of the first hit test: one region for the whole stroke, or
     * with a segment gap one region per segment (point i to i+1). Cleared when the points change.
     */
    @Expose(deserialize = false, serialize = false)
    var regions: ArrayList<android.graphics.Region>? = null

    /** Per segment, whether a hit test with a segment gap (the split eraser) reached it. */
    @Expose(deserialize = false, serialize = false)
    private var clippedSegments: BooleanArray? = null

    /**
     * Whether the stroke, drawn at [strokeScale] (points scaled and rounded as for the screen),
     * reaches into [region], the lasso or eraser area within [rectF]. The stroke's area is built
     * by [tracker] and clipped to [clipRegion]; bounds and areas are cached from the first call.
     * With a [segmentGap] each segment is tested on its own and the ones reached are marked, so
     * [splitShapes] can cut them out.
     */
    fun hitTest(
        tracker: geometry.PathBuilder,
        rectF: RectF,
        region: android.graphics.Region,
        clipRegion: android.graphics.Region,
        strokeScale: Float,
        segmentGap: Float?
    ): Boolean {
        val halfWidth = Math.max(1.0f, firstWidth * strokeScale / 2.0f)
        val scaled = GeometryUtils.scaleCircularPoints(strokeScale, points, true)
        if (scaled.isEmpty()) return false
        var bounds = cachedBounds
        if (bounds == null) {
            bounds = GeometryUtils.boundsOfPointList(scaled)
            bounds.inset(-halfWidth, -halfWidth)
            cachedBounds = bounds
        }
        if (!RectF.intersects(bounds, rectF)) return false
        val bySegment = segmentGap != null && scaled.size > 1
        var areas = regions
        if (areas == null || (bySegment && clippedSegments == null)) {
            areas = ArrayList()
            if (bySegment) {
                for (i in 0 until scaled.size - 1) {
                    val segmentRegion = android.graphics.Region()
                    segmentRegion.setPath(tracker.buildPath(arrayListOf(scaled[i], scaled[i + 1]), halfWidth), clipRegion)
                    areas.add(segmentRegion)
                }
                clippedSegments = BooleanArray(areas.size)
            } else {
                val strokeRegion = android.graphics.Region()
                strokeRegion.setPath(tracker.buildPath(scaled, halfWidth), clipRegion)
                areas.add(strokeRegion)
            }
            regions = areas
        }
        val clipped = clippedSegments
        var hit = false
        for ((i, area) in areas.withIndex()) {
            if (android.graphics.Region(area).op(region, android.graphics.Region.Op.INTERSECT)) {
                if (!bySegment || clipped == null || i >= clipped.size) return true
                clipped[i] = true
                hit = true
            }
        }
        return hit
    }

    /** Takes copies of [newPoints] as the stroke's points. */
    fun replacePoints(newPoints: List<StrokePoint>) {
        points = newPoints.mapTo(ArrayList()) { StrokePoint(it.x, it.y, it.width) }
        cachedBounds = null
        regions = null
        clippedSegments = null
    }

    /**
     * The pieces left after the split eraser: each run of segments the last hit test with a
     * segment gap did not reach becomes a stroke of its own, keeping pen, style and colour. This
     * stroke alone when no segment test ran.
     */
    fun splitShapes(): ArrayList<Shape> {
        val clipped = clippedSegments
        if (regions == null || clipped == null) return arrayListOf(this)
        val parts = ArrayList<Shape>()
        var run: Shape? = null
        for (i in clipped.indices) {
            if (clipped[i] || i + 1 >= points.size) {
                run = null
                continue
            }
            if (run == null) {
                run = Shape(AnnotationType.fromValue(type))
                run.figure = figure
                run.strokeColor = strokeColor
                run.mode = mode
                run.dashType = dashType
                run.fillColor = fillColor
                run.rotate = rotate
                val a = points[i]
                run.points.add(StrokePoint(a.x, a.y, a.width))
                parts.add(run)
            }
            val b = points[i + 1]
            run.points.add(StrokePoint(b.x, b.y, b.width))
        }
        return parts
    }

    /** Gives a two-point piece a middle point, as the stroke tools draw from three points on. */
    fun addMidPoint() {
        if (points.size != 2) return
        val first = points.first()
        val last = points.last()
        points.add(1, StrokePoint((first.x + last.x) / 2f, (first.y + last.y) / 2f, (first.width + last.width) / 2f))
    }

    /**
     * The stroke's points as captured at the start of a rotate gesture; later moves of the same
     * gesture are computed from them. Not saved.
     */
    @Expose(deserialize = false, serialize = false)
    val tempPoints: ArrayList<StrokePoint> = ArrayList()

    /** Copies of the stroke's points, in the page-width units they are stored in ([tempPoints] takes them). */
    fun getScaledPoints(): List<StrokePoint> = points.map { StrokePoint(it.x, it.y, it.width) }

    /**
     * Replaces the points with [newPoints] (the rotate gesture's moved copies of them); each keeps
     * the width of the point at its index, extra points take the first width.
     */
    @JvmName("setMovedPoints")
    fun setPoints(newPoints: List<PointF>) {
        val widths = points.map { it.width }
        replacePoints(newPoints.mapIndexed { i, p -> StrokePoint(p.x, p.y, widths.getOrElse(i) { firstWidth }) })
    }

    /** Set when the gesture state was cleared and must be captured again. Not saved. */
    @Expose(deserialize = false, serialize = false)
    var pending: Boolean = false

    /** Sets the rotation to [baseRotation] plus [delta], so calls within one gesture do not add up. */
    fun addRotation(delta: Double) {
        rotate = (baseRotation ?: 0.0) + delta
    }

    val isLine: Boolean
        get() = figure == FigureType.line.value

    val isNoneFigure: Boolean
        get() = figure == FigureType.none.value

    val isHighlighterSquare: Boolean
        get() = mode == PenType.highlighter_squre.value

    fun hasTwoPoints(): Boolean = points.size == 2

    /** The first point's width stands for the stroke; 1 without points. */
    val firstWidth: Float
        get() = points.firstOrNull()?.width ?: 1.0f

    val lastPointSize: Float
        get() = points.lastOrNull()?.width ?: 1.0f

    val strokeWidth: Float
        get() = firstWidth

    /** The widest point's width; 1 without points. */
    val maxWidth: Float
        get() = points.maxOfOrNull { it.width } ?: 1.0f

    /** The pen width of the stroke, carried by its first point. */
    val lineWidth: Float
        get() = firstWidth

    /**
     * Multiplies every point's width by [factor], as a pen width change does. Factors at or below
     * 1e-5 become 0.01; NaN, infinite or factors above 99999 are ignored.
     */
    fun scalePoints(factor: Float) {
        var size = factor
        if (size <= 1.0E-5f) {
            size = 0.01f
        }
        if (size.isNaN() || size.isInfinite() || size > 99999.0f) {
            android.util.Log.w("Wrong Scale", "in jdrawing")
            return
        }
        for (point in points) {
            point.width = point.width * size
        }
        cachedBounds = null
        regions = null
        clippedSegments = null
    }

    /** True for any line style other than the solid line. */
    fun isDashed(): Boolean = dashType != LineStyle.LINE.value

    /** The pen width the stroke was drawn with, carried by its first point. */
    val penWidth: Float
        get() = firstWidth

    override fun copy(): Drawable2 {
        val copied = Shape(AnnotationType.fromValue(type))
        copied.figure = figure
        copied.mode = mode
        copied.dashType = dashType
        copied.strokeColor = strokeColor
        copied.fillColor = fillColor
        copied.scale = PointData(scale.x, scale.y)
        copied.rotate = rotate
        copied.baseRotation = baseRotation
        for (p in points) {
            copied.points.add(StrokePoint(p.x, p.y, p.width))
        }
        return copied
    }

    override fun getBounds(pageWidth: Float): RectF {
        return GeometryUtils.scaleRect(GeometryUtils.boundsOfPointList(points), pageWidth)
    }

    /** True when the point lies within the stroke's bounds widened by half its width. */
    override fun hitTest(analysisPoint: PointF): Boolean {
        val bounds = GeometryUtils.boundsOfPointList(points)
        val margin = firstWidth / 2.0f
        bounds.inset(-margin, -margin)
        return bounds.contains(analysisPoint.x, analysisPoint.y)
    }

    override fun onDrag(distanceX: Float, distanceY: Float) {
        for (p in points) {
            p.x += distanceX
            p.y += distanceY
        }
        cachedBounds = null
        regions = null
        clippedSegments = null
    }

    /**
     * Outline of the stroke drawn as its recognised [figure] (a FigureType value): a line from the
     * first to the last point, the rectangle or ellipse those two span, a closed outline through
     * the points for triangles, rhombi and polygons, and the plain polyline otherwise. Null for
     * fewer than two points.
     */
    fun createShapePath(figure: Int, source: List<StrokePoint>): Path? {
        if (source.size < 2) return null
        val first = source.first()
        val last = source.last()
        val path = Path()
        when (figure) {
            FigureType.line.value -> {
                path.moveTo(first.x, first.y)
                path.lineTo(last.x, last.y)
            }
            FigureType.rectangle.value, FigureType.ellipse.value -> {
                val rect = RectF(minOf(first.x, last.x), minOf(first.y, last.y), maxOf(first.x, last.x), maxOf(first.y, last.y))
                if (figure == FigureType.rectangle.value) path.addRect(rect, Path.Direction.CW) else path.addOval(rect, Path.Direction.CW)
            }
            else -> {
                path.moveTo(first.x, first.y)
                for (i in 1 until source.size) path.lineTo(source[i].x, source[i].y)
                if (figure == FigureType.triangle.value || figure == FigureType.rhombus.value || figure == FigureType.polygon.value) path.close()
            }
        }
        return path
    }

    // Accessor forms the writing fragment calls.

    /** The points the stroke is drawn through. */
    fun pathPoints(): List<StrokePoint> = points

    @JvmName("pointsNow")
    fun getPoints(): MutableList<StrokePoint> = points

    @JvmName("lineWidthNow")
    fun getLineWidth(): Float = lineWidth

    @JvmName("strokeWidthNow")
    fun getStrokeWidth(): Float = strokeWidth

    @JvmName("strokeColorNow")
    fun getStrokeColor(): Int = strokeColor

    /** The rotation in radians. */
    fun getRotation(): Double = rotate

    fun isRotated(): Boolean = rotate != 0.0

    @JvmName("isHighlighterSquareNow")
    fun isHighlighterSquare(): Boolean = isHighlighterSquare

    @JvmName("isLineNow")
    fun isLine(): Boolean = isLine

    /** Scales the pen width by [factor] ([scalePoints]). */
    fun applyWidthScale(factor: Float) = scalePoints(factor)

    // Called by the writing fragment's group rotate.

    /** [pending] under the name the group rotate hands it on by. */
    val pivot: Boolean get() = pending

    /**
     * A highlighter square that is not a line turns by its own angle ([rotate]) while its group
     * turns; its points stay as they are.
     */
    fun isLocked(): Boolean = isHighlighterSquare && !isLine

    /** Whether turning the group turns the stroke's points: every stroke but an [isLocked] one. */
    fun allowsRotation(): Boolean = !isLocked()

    /**
     * Takes [source] (the stroke's points) turned by [matrix], the group's turn about its pivot, as
     * the stroke's points, and marks the stroke edited. [frame], the group's frame after the turn,
     * is not needed: the stroke's bounds follow from its points.
     */
    fun applyRotation(source: List<StrokePoint>, matrix: android.graphics.Matrix, frame: RectF) {
        val xy = FloatArray(2)
        replacePoints(source.map { p ->
            xy[0] = p.x
            xy[1] = p.y
            matrix.mapPoints(xy)
            StrokePoint(xy[0], xy[1], p.width)
        })
        edited = true
    }
}
