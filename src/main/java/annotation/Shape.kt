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
import app.drawing2.Point2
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
    var scale: Point2 = Point2(1.0f, 1.0f)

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
        scale = Point2(source.scale.x, source.scale.y)
        rotate = source.rotate
        baseRotation = source.baseRotation
        val factor = if (normalize) 1.0f / (if (size.width == 0.0f) 1.0f else size.width) else size.width
        for (p in source.points) {
            points.add(StrokePoint(p.x * factor, p.y * factor, p.width * factor))
        }
    }

    /** Smallest x and y over the points, taken separately; the origin of the saved point data. */
    val topLeft: Point2
        get() {
            if (points.isEmpty()) return Point2(0.0f, 0.0f)
            return Point2(points.minOf { it.x }, points.minOf { it.y })
        }

    /** The points encoded relative to [topLeft], as saved under "points". */
    val data: String
        get() = PathCodec.encodePoints(topLeft, points)

    /** Appends the points of saved data; they stay relative until the reader adds the start back. */
    fun loadData(data: String) {
        PathCodec.decodePoints(data, points)
    }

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
        copied.scale = Point2(scale.x, scale.y)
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
}
