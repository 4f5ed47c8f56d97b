/*
 * Holds one shape annotation: its figure kind, pen mode, colors, pattern, rotation, scoring counts
 * and a list of stroke points whose widths are the stroke widths, with exposed fields read and
 * written by Gson. Constructors and copy build instances from a Shape or another instance,
 * optionally scaling coordinates by a page width and shifting them. Point edits such as setPoints,
 * copyPoints, replacePoints, parseData, onDrag, transformPoints and rotatePoints clear the two
 * hit-test caches. intersectsArea fills those caches lazily: first a padded bounding box for a
 * quick reject, then path regions per chunk of points, tested against the query rectangle.
 */
package annotation

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.util.Log
import android.util.SizeF
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.MarkerStyle
import app.drawing.model.PenType
import app.drawing2.PointData
import app.drawing2.StrokePoint
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.GeometryUtils
import geometry.PathBuilder
import geometry.PathRegionNode

class ShapeInformation : TypedAnnotation {

    /**
     * Read and written only through getCreateDate and setCreateDate in this class.
     */
    @Expose
    @SerializedName("createDate")
    private var createDate = 0.0

    /**
     * The JvmName overrides rename the generated accessors so they do not clash on the JVM with
     * the explicit getCorrect and setCorrect below; wrong, strokeColor, points and rotate use the
     * same pattern.
     */
    @Expose
    @SerializedName("correct")
    @get:JvmName("correctValue")
    @set:JvmName("correctValue")
    var correct = 0

    @Expose
    @SerializedName("wrong")
    @get:JvmName("wrongValue")
    @set:JvmName("wrongValue")
    var wrong = 0

    var visible = false

    /**
     * Excluded both ways from Gson when Expose filtering is on; null means intersectsArea rebuilds
     * the box on its next call.
     */
    @Expose(deserialize = false, serialize = false)
    var cachedBounds: RectF? = null

    /**
     * Regions in resolution-scaled coordinates: one node for a line figure, otherwise one node per
     * chunk of points.
     */
    @Expose(deserialize = false, serialize = false)
    var cachedRegions: ArrayList<PathRegionNode>? = null

    @Expose
    @SerializedName("figure")
    private var figure = FigureType.none.value

    @Expose
    @SerializedName("mode")
    private var mode = PenType.masking.value

    /**
     * Defaults to fully transparent, as does fillColor.
     */
    @Expose
    @SerializedName("strokeColor")
    @get:JvmName("strokeColorValue")
    @set:JvmName("strokeColorValue")
    var strokeColor = Color.argb(0.0f, 0.0f, 0.0f, 0.0f)

    @Expose
    @SerializedName("fillColor")
    private var fillColor = Color.argb(0.0f, 0.0f, 0.0f, 0.0f)

    @Expose
    @SerializedName("scale")
    private var scale: PointData = PointData(1.0f, 1.0f)

    /**
     * Each point's width is the stroke width there; getStrokeWidth takes the first point's width
     * as the shape's width.
     */
    @Expose
    @SerializedName("points")
    @get:JvmName("pointsValue")
    @set:JvmName("pointsValue")
    var points: MutableList<StrokePoint> = ArrayList()

    @Expose
    @SerializedName("patternType")
    private var patternType = MarkerStyle.CHECK.value

    /** The points as the group rotate took them at its start; later moves are computed from them. */
    val regions = java.util.ArrayList<StrokePoint>()

    /**
     * A chunk in intersectsArea is flushed once it has taken more than this many new points, so
     * eleven at the default of 10.
     */
    @Expose(deserialize = false, serialize = false)
    val maxSegments = 10

    /**
     * intersectsArea passes this through GeometryUtils.radiansToDegrees, so it is held in radians;
     * zero keeps the bounds axis-aligned.
     */
    @Expose
    @SerializedName("rotate")
    @get:JvmName("rotateValue")
    @set:JvmName("rotateValue")
    var rotate = 0.0

    /** base rotation, add a rotation delta to get the new rotation */
    var baseRotation: Double? = null
    /**
     * Copied by the size-scaling constructor only.
     */
    var mirrored = false

    constructor(type: AnnotationType) : super(type)

    constructor(drawing: Shape) : this(AnnotationType.fromValue(drawing.type)) {
        this.figure = drawing.figure
        this.fillColor = drawing.fillColor
        this.strokeColor = drawing.strokeColor
        this.points = drawing.points
        this.rotate = drawing.rotate
        this.baseRotation = drawing.baseRotation

    }

    /**
     * x, y and width are each multiplied by size.width, so (0.5, 0.25, 0.01) with width 800
     * becomes (400, 200, 8); size.height is not used.
     */
    constructor(information: ShapeInformation, size: SizeF) : this(AnnotationType.fromValue(information.type)) {
        this.figure = information.figure
        this.strokeColor = information.strokeColor
        this.fillColor = information.fillColor
        this.mirrored = information.mirrored
        this.rotate = information.rotate
        this.baseRotation = information.baseRotation
        for (p in information.points) {
            this.points.add(StrokePoint(p.x * size.width, p.y * size.width, p.width * size.width))
        }
    }

    /**
     * Same scaling as the size constructor, then x is shifted by offset.width and y by
     * offset.height: with width 800 and offset (10, 20), (0.5, 0.25) maps to (410, 220). Widths
     * are only scaled.
     */
    constructor(information: ShapeInformation, size: SizeF, offset: SizeF) : this(AnnotationType.fromValue(information.type)) {
        this.figure = information.figure
        this.strokeColor = information.strokeColor
        this.fillColor = information.fillColor
        this.rotate = information.rotate
        this.baseRotation = information.baseRotation
        for (p in information.points) {
            this.points.add(StrokePoint(p.x * size.width + offset.width, p.y * size.width + offset.height, p.width * size.width))
        }
    }

    /**
     * Returns -1 when nothing has been counted, 0 when correct is zero, otherwise the truncated
     * percentage: correct 2 and wrong 1 gives 2/3*100, so 66.
     */
    fun getAccuracy(): Int {
        if (correct == 0 && wrong == 0) {
            return -1
        }
        return if (correct == 0) {
            0
        } else {
            (correct.toFloat() / (correct + wrong).toFloat() * 100.0f).toInt()
        }
    }

    /**
     * Minimum x and minimum y are taken separately, so (5, 20) and (10, 3) give (5, 3), which is
     * not one of the points. An empty list gives the 99999 start values, as do coordinates all
     * above 99999.
     */
    fun getMinPoint(): PointData {
        var withMin: Float
        var heightMin: Float
        if (points.isNotEmpty()) {
            var minX = 99999f
            var minY = 99999f
            for (p in points) {
                if (minX > p.x) minX = p.x
                if (minY > p.y) minY = p.y
            }
            return PointData(minX, minY)
        } else {
            withMin = 99999f
            heightMin = 99999f
        }
        return PointData(withMin, heightMin)
    }

    fun getStrokeColor(): Int {
        return this.strokeColor
    }

    fun getWrong(): Int {
        return this.wrong
    }

    fun isNone(): Boolean {
        return this.figure == FigureType.none.value
    }

    /**
     * Tests whether this shape touches rectF, both in coordinates scaled by resolution. tracker
     * builds the stroke outlines, clipRegion clips stroke regions, and region is handed to each
     * node's own test.
     */
    fun intersectsArea(tracker: PathBuilder, rectF: RectF, region: Region, clipRegion: Region, resolution: Float): Boolean {
        // Bounds and regions are cached in scaled coordinates for the resolution of the first
        // call; later calls with another resolution reuse them. Methods that change points
        // directly reset both caches, while scaleWidth does not.
        if (this.cachedBounds == null) {
            // Each region branch below calls scaleCircularPoints again with the same arguments.
            val scaledPoints = GeometryUtils.scaleCircularPoints(resolution, this.points, true)
            // Half the scaled stroke width, at least 1, pads the box so thick strokes still hit
            // near their edges: width 6 at resolution 2 gives 6.
            val strokeSize = Math.max(1.0f, this.getStrokeWidth() * resolution / 2.0f)
            val isAxisAligned = this.rotate == 0.0

            this.cachedBounds = GeometryUtils.boundsOfPointList(scaledPoints)

            if (!isAxisAligned) {
                // Bounds of the rotated corners of the unrotated bounds
                val radiansToDegrees = GeometryUtils.radiansToDegrees(this.rotate).toDouble()

                // Each corner turns about the box center; a null result from rotatePoint leaves
                // that corner unturned.
                var tl = PointF(this.cachedBounds!!.left, this.cachedBounds!!.top)
                var tr = PointF(this.cachedBounds!!.right, this.cachedBounds!!.top)
                var bl = PointF(this.cachedBounds!!.left, this.cachedBounds!!.bottom)
                var br = PointF(this.cachedBounds!!.right, this.cachedBounds!!.bottom)
                val center = PointF(this.cachedBounds!!.centerX(), this.cachedBounds!!.centerY())
                var rotated = GeometryUtils.rotatePoint(tl, center, radiansToDegrees)
                if (rotated != null) {
                    tl = rotated
                }
                rotated = GeometryUtils.rotatePoint(tr, center, radiansToDegrees)
                if (rotated != null) {
                    tr = rotated
                }
                rotated = GeometryUtils.rotatePoint(bl, center, radiansToDegrees)
                if (rotated != null) {
                    bl = rotated
                }
                rotated = GeometryUtils.rotatePoint(br, center, radiansToDegrees)
                if (rotated != null) {
                    br = rotated
                }
                // The box around the four turned corners covers the rotated shape: a 100 by 20 box
                // turned 90 degrees gives 20 by 100 about the same center.
                this.cachedBounds = GeometryUtils.boundsOfPointFs(arrayOf(tl, tr, bl, br).toList())
            }

            // A negative inset grows the box by strokeSize on every side.
            this.cachedBounds!!.inset(-strokeSize, -strokeSize)
        }

        // A miss on the padded box skips region building, so regions are built only for shapes
        // near a query.
        if (this.cachedBounds != null && !RectF.intersects(this.cachedBounds!!, rectF)) {
            return false
        } else {
            // Regions are built from the stored points without rotate applied.
            if (this.cachedRegions == null) {
                this.cachedRegions = ArrayList<PathRegionNode>()
                // Only the first two scaled points are read here, so a line figure needs at least
                // two points.
                if (this.figure == FigureType.line.value) {

                    val lineSize = java.lang.Math.max(1.0f, this.getStrokeWidth() * resolution)
                    val scaledPoints = GeometryUtils.scaleCircularPoints(resolution, this.points, true)

                    val begin = scaledPoints[0].toPointF()
                    val end = scaledPoints[1].toPointF()

                    GeometryUtils.angleBetween(begin, end)
                    val distance = GeometryUtils.distance(begin, end)
                    var strokeRatio = lineSize / distance

                    if (strokeRatio < 0.0f) {
                        strokeRatio = distance / lineSize
                    }

                    // Example: begin (0, 0), end (100, 0) and lineSize 10 give ratio 0.1,
                    // half-vector (50, 0), offset (5, 0), innerBegin (5, 0) and innerEnd (95, 0).
                    val dx = (end.x - begin.x) / 2.0f
                    val dy = (end.y - begin.y) / 2.0f
                    val ddx = dx * strokeRatio
                    val ddy = dy * strokeRatio

                    val innerBegin = PointF(begin.x + ddx, begin.y + ddy)
                    val innerEnd = PointF(end.x - ddx, end.y - ddy)

                    // Turning each inner point by 135 degrees either way about its endpoint puts
                    // two corners behind each end; in the example about (-3.5, ±3.5) and (103.5,
                    // ±3.5), a band about 7 wide overhanging each end by about 3.5.
                    val anglePreBegin = GeometryUtils.rotatePoint(innerBegin, begin, 135.toDouble())
                    val anglePostBegin = GeometryUtils.rotatePoint(innerBegin, begin, -135.toDouble())

                    val anglePreEnd2 = GeometryUtils.rotatePoint(innerEnd, end, -135.toDouble())
                    val angePostEnd2 = GeometryUtils.rotatePoint(innerEnd, end, 135.toDouble())

                    var path: Path? = null
                    // The corners are joined around the band in order, giving a closed quad; if
                    // any turn returns null the path stays empty.
                    if (anglePreBegin != null && anglePostBegin != null && anglePreEnd2 != null && angePostEnd2 != null) {
                        path = Path()
                        path.moveTo(anglePreBegin.x, anglePreBegin.y)
                        path.lineTo(anglePostBegin.x, anglePostBegin.y)
                        path.lineTo(angePostEnd2.x, angePostEnd2.y)
                        path.lineTo(anglePreEnd2.x, anglePreEnd2.y)
                        path.lineTo(anglePreEnd2.x, anglePreEnd2.y)
                        path.lineTo(anglePreBegin.x, anglePreBegin.y)
                    }
                    if (path == null) {
                        path = Path()
                    }

                    val pathRegion = Region()
                    val pathBounds = RectF()
                    path.computeBounds(pathBounds, true)
                    // The region is clipped to the path's own bounds, truncated to whole pixels.
                    pathRegion.setPath(path, Region(pathBounds.left.toInt(), pathBounds.top.toInt(), pathBounds.right.toInt(), pathBounds.bottom.toInt()))

                    val node: PathRegionNode = PathRegionNode()
                    node.region = pathRegion
                    cachedRegions!!.add(node)

                } else {

                    // segmentSize, half the stroke width and at least 1, is passed to segmentRects
                    // for each chunk.
                    val strokeSize = java.lang.Math.max(1.0f, this.getStrokeWidth() * resolution)
                    val segmentSize = Math.max(1.0f, strokeSize / 2.0f)
                    val scaledPoints = GeometryUtils.scaleCircularPoints(resolution, this.points, true)
                    val size = scaledPoints.size

                    // Split the stroke into regions of at most maxSegments points each
                    var pointList: java.util.ArrayList<StrokePoint>? = null
                    var maxRuns = 0

                    // Each new chunk is seeded with the two points before the current one, so
                    // neighbouring chunks overlap at their joint; at index 0 both seeds are point
                    // 0. A flushed chunk thus holds two seeds plus eleven new points.
                    for (i in 0 until size) {
                        val lastLastIndex: Int = java.lang.Math.max(0, i - 2)
                        val lastIndex: Int = java.lang.Math.max(0, i - 1)
                        val point: StrokePoint = scaledPoints[i]
                        val lastPoint: StrokePoint = scaledPoints[lastIndex]
                        val lastLastPoint: StrokePoint = scaledPoints[lastLastIndex]
                        if (pointList == null) {
                            pointList = java.util.ArrayList<StrokePoint>()
                            pointList.add(lastLastPoint)
                            pointList.add(lastPoint)
                        }
                        pointList.add(point)
                        maxRuns += 1
                        // A 25-point stroke flushes at indices 10 and 21 and leaves three new
                        // points for the tail.
                        if (maxRuns > maxSegments) {
                            val rects = GeometryUtils.segmentRects(segmentSize, pointList)
                            val path = tracker.buildPath(pointList, strokeSize)
                            val pathRegion = Region()
                            if (path != null) {
                                // A null path leaves an empty region, but the node is still added
                                // with its rects.
                                pathRegion.setPath(path, clipRegion)
                            }
                            val node: PathRegionNode = PathRegionNode()
                            node.region = pathRegion
                            node.rects = rects
                            cachedRegions!!.add(node)

                            pointList = null
                            maxRuns = 0
                        }
                    }

                    // When the stroke ends on a flush, pointList is null and no tail node is
                    // added; an empty point list builds no nodes at all.
                    if (pointList != null && pointList.isNotEmpty()) {
                        val rects = GeometryUtils.segmentRects(segmentSize, pointList)

                        // Pad short strokes up to three points
                        val missing = 3 - scaledPoints.size
                        // missing counts the whole stroke, not this chunk: a one-point stroke
                        // already holds three copies of point 0 from seeding and gets two more.
                        // The rects are taken before padding.
                        if (missing > 0) {
                            for (i in 0 until missing) {
                                pointList.add(StrokePoint(pointList.last().x, pointList.last().y, pointList.last().width))
                            }
                        }

                        val path = tracker.buildPath(pointList, strokeSize)
                        val pathRegion = Region()
                        if (path != null) {
                            pathRegion.setPath(path, clipRegion)
                        }
                        val node: PathRegionNode = PathRegionNode()
                        node.region = pathRegion
                        node.rects = rects
                        cachedRegions!!.add(node)
                    }
                }
            }

            if (cachedRegions != null) {

                // The first node that reports a hit ends the search.
                for (regionNode in cachedRegions!!) {
                    if (regionNode.intersects(rectF, region)) {
                        return true
                    }
                }

            }

            return false

        }
    }

    fun hasTwoPoints(): Boolean {
        return this.points.size == 2
    }

    /**
     * Multiplies every width in place. Scales at or below 0.00001, zero and negatives included,
     * become 0.01, so 0 shrinks widths a hundredfold; NaN, positive infinity and values above
     * 99999 are logged and ignored.
     */
    fun scaleWidth(scale: Float) {
        var scale = scale
        if (scale <= 1.0E-5f) {
            scale = 0.01f
        }

        if (scale.isNaN() || scale.isInfinite() || scale > 99999f) {
            Log.w("Wrong Scale", "in jdrawing")
            return
        }

        for (p in points) {
            p.width = p.width * scale
        }
    }

    fun setCorrect(correct: Int) {
        this.correct = correct
    }

    fun getCreateDate(): Double = createDate

    fun setCreateDate(createDate: Double) {
        this.createDate = createDate
    }

    fun setFigure(figure: Int) {
        this.figure = figure
    }

    fun setFillColor(fillColor: Int) {
        this.fillColor = fillColor
    }

    fun setPatternType(patternType: Int) {
        this.patternType = patternType
    }

    /**
     * Clears both caches, then hands the points list to PathCodec.decodePoints together with data.
     */
    fun parseData(data: String) {
        this.cachedBounds = null
        this.cachedRegions = null
        PathCodec.decodePoints(data, this.points)
    }

    /**
     * The list is new, but it holds the caller's StrokePoint objects, so later edits to those
     * points show through both lists; copyPoints makes new points instead.
     */
    fun setPoints(points: ArrayList<StrokePoint>) {
        this.cachedBounds = null
        this.cachedRegions = null
        this.points.clear()
        val newArrayList = java.util.ArrayList<StrokePoint>()

        for (p in points) {
            newArrayList.add(p)
        }

        this.points.addAll(newArrayList)
    }

    /**
     * Sets an absolute angle from baseRotation, so repeated calls within one turn do not add up:
     * base 0.5 and delta 0.25 give 0.75 each time. Only the bounds cache is cleared.
     */
    fun addRotation(rotation: Double) {
        this.cachedBounds = null
        this.rotate = (this.baseRotation ?: 0.0) + rotation
    }

    /**
     * Each point goes through rotatePointInRect and is then scaled by the page's width-to-height
     * ratio: an 800 by 1000 page gives 0.8, so (100, 50) becomes (80, 40). Widths are kept.
     */
    fun transformPoints(drawingRect: RectF, orgPageSize: SizeF, resolution: Float) {
        val newPoints = java.util.ArrayList<StrokePoint>()

        val iterator = points.iterator()

        while (iterator.hasNext()) {
            val point = iterator.next()
            val drawingPointF: PointF = GeometryUtils.rotatePointInRect(point.toPointF(), drawingRect, resolution)
            newPoints.add(StrokePoint(drawingPointF.x * (orgPageSize.width / orgPageSize.height), drawingPointF.y * (orgPageSize.width / orgPageSize.height), point.width))
        }

        this.cachedBounds = null
        this.cachedRegions = null
        points.clear()
        points.addAll(newPoints)
    }

    /**
     * Android's Matrix.setRotate takes degrees, so rotate here is in degrees about drawingRect's
     * center. A point whose mapping throws is dropped.
     */
    fun rotatePoints(rotate: Double, drawingRect: RectF) {
        val newPoints = java.util.ArrayList<StrokePoint>()

        for (pp in points) {
            val point = pp.toPointF()
            val center = PointF(drawingRect.centerX(), drawingRect.centerY())

            val pts = floatArrayOf(point.x, point.y)
            var pt: PointF? = null
            try {
                val matrix = Matrix()
                matrix.setRotate(rotate.toFloat(), center.x, center.y)
                matrix.mapPoints(pts)
                pt = PointF(pts[0], pts[1])
            } catch (ex: Exception) {
            }

            if (pt == null) {
                continue
            }

            newPoints.add(StrokePoint(pt.x, pt.y, pp.width))
        }

        this.cachedBounds = null
        this.cachedRegions = null
        points.clear()
        points.addAll(newPoints)
    }

    /**
     * Every new point takes the first old point's width, read before clearing, or 0 when there
     * were no points.
     */
    fun replacePoints(points: ArrayList<PointF>) {
        this.cachedBounds = null
        this.cachedRegions = null
        val point1 = this.points.firstOrNull()
        val width: Float = point1?.width ?: 0.0f
        this.points.clear()
        val newPoints = java.util.ArrayList<StrokePoint>()

        for (p in points) {
            newPoints.add(StrokePoint(p.x, p.y, width))
        }

        this.points.addAll(newPoints)
    }

    fun setStrokeColor(color: Int) {
        this.strokeColor = color
    }

    fun setWrong(wrong: Int) {
        this.wrong = wrong
    }

    /**
     * A fresh StrokePoint per entry keeps the caller's points and these independent.
     */
    fun copyPoints(points: ArrayList<StrokePoint>) {
        this.cachedBounds = null
        this.cachedRegions = null
        this.points.clear()

        for (p in points) {
            this.points.add(StrokePoint(p.x, p.y, p.width))
        }
    }

    fun setRotate(rotate: Double) {
        this.rotate = rotate
    }

    /**
     * Copies type, figure, colors, scale, rotate and baseRotation, with fresh StrokePoints and a
     * new scale object; the caches start empty.
     */
    override fun copy(): Drawable2? {
        val drawing = ShapeInformation(AnnotationType.fromValue(this.type))
        drawing.figure = this.figure
        drawing.strokeColor = this.strokeColor
        drawing.fillColor = this.fillColor
        drawing.scale = PointData(this.scale.x, this.scale.y)
        drawing.rotate = this.rotate
        drawing.baseRotation = this.baseRotation

        for (p in this.points) {
            drawing.points.add(StrokePoint(p.x, p.y, p.width))
        }

        return drawing
    }

    /**
     * Bounds of the raw points scaled by resolution; rotate and stroke width are ignored here,
     * unlike in the padded cachedBounds.
     */
    override fun getBounds(resolution: Float): RectF {
        return GeometryUtils.scaleRect(GeometryUtils.boundsOfPointList(this.points), resolution)
    }

    /**
     * True only when points holds an element equal, by StrokePoint's equality, to one built from
     * the point's x and y with its distance from the origin as width.
     */
    override fun hitTest(analysisPoint: PointF): Boolean {
        return this.points.contains(StrokePoint(analysisPoint.x, analysisPoint.y, analysisPoint.length()))
    }

    /**
     * Shifts every point in place; both caches are cleared because the positions change.
     */
    override fun onDrag(x: Float, y: Float) {
        this.cachedBounds = null
        this.cachedRegions = null

        for (p in points) {
            p.x += x
            p.y += y
        }
    }

    fun getCorrect(): Int = this.correct

    fun getFigure(): Int = this.figure

    fun getFillColor(): Int = this.fillColor

    fun getStrokeWidth(): Float {
        // An empty list gives 1.
        return this.points.firstOrNull()?.width ?: 1.0f
    }

    /** The drawing code's name for the stroke width: the first point's width. */
    fun getFirstEndpointWidth(): Float = getStrokeWidth()

    /**
     * Starts from the first width, so an empty list gives 1; otherwise the largest width.
     */
    fun getMaxStrokeWidth(): Float {
        var width: Float = this.getStrokeWidth()

        for (p in points) {
            if (width < p.width) {
                width = p.width
            }
        }

        return width
    }

    fun getMode(): Int {
        return this.mode
    }

    fun getPatternType(): Int = this.patternType

    fun getPoints(): MutableList<StrokePoint> = this.points

    /**
     * Points are encoded relative to getMinPoint.
     */
    fun toDataString(): String = PathCodec.encodePoints(this.getMinPoint(), this.points)

    fun getRotate(): Double {
        return this.rotate
    }

    fun getScale(): PointData {
        return this.scale
    }


    /** The rotation in radians. */
    fun getRotation(): Double = rotate

    /** The line's width: the first point's width. */
    fun getLineWidth(): Float = getStrokeWidth()

    // Called by the writing fragment's group rotate and sticker bounds.

    /** Copies of the points, in the page-width units they are stored in ([regions] takes them). */
    fun getScaledPoints(): List<StrokePoint> = points.map { StrokePoint(it.x, it.y, it.width) }

    /** A two-point mask is a line: it has no angle of its own, so its bounds ignore [rotate]. */
    fun isFixed(): Boolean = hasTwoPoints()

    /**
     * Whether turning the group turns the points: for a line ([isFixed]); other masks turn by
     * their own angle while the group turns.
     */
    fun allowsRotation(): Boolean = isFixed()

    /**
     * Turns the points by [matrix], the group's turn about its pivot, and marks the mask edited.
     * [frame], the group's frame after the turn, is not needed: the bounds follow from the points.
     */
    fun applyRotation(matrix: Matrix, frame: RectF) {
        // One two-float buffer is reused for every point; setPoints then installs the mapped
        // points and clears both caches.
        val xy = FloatArray(2)
        setPoints(points.mapTo(java.util.ArrayList()) { p ->
            xy[0] = p.x
            xy[1] = p.y
            matrix.mapPoints(xy)
            StrokePoint(xy[0], xy[1], p.width)
        })
        edited = true
    }
}
