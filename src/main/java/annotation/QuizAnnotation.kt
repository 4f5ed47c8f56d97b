/*
 * Models a quiz marker annotation made of strokes, a marker frame, a frame enclosing every stroke
 * and counts of correct and wrong answers. Its three constructors build it empty, from a list of
 * rectangles, or by scaling a stored instance to a page size. hitTest first checks a touch
 * rectangle against a padded bounding box, then against per-segment regions built through the
 * given PathBuilder, and caches both on first use. getBounds, resize and adjustMarkerFrame move
 * frame and stroke values between page-width fractions and page units.
 */
package annotation

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.util.SizeF
import app.drawing.model.AnnotationType
import app.drawing.model.MarkerStyle
import app.drawing.model.PenType
import app.drawing2.PageRect
import app.drawing2.PointData
import app.drawing2.Stroke
import app.drawing2.StrokePoint
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.GeometryUtils
import geometry.PathRegionNode
import geometry.PathBuilder
import drawing.Drawable2
import kotlin.math.max

class QuizAnnotation : TypedAnnotation {
    @Expose
    @SerializedName("createDate")
    var createDate: Double = 0.0

    @Expose
    @SerializedName("correct")
    var correctCount: Int = 0

    @Expose
    @SerializedName("wrong")
    var wrongCount: Int = 0

    var dirty: Boolean = false

    /**
     * hitTest computes this on its first call and reuses it afterwards; null means it has not been
     * computed yet.
     */
    var cachedBounds: RectF? = null

    /**
     * Region nodes that hitTest builds lazily and reuses afterwards. Each node covers one run of
     * stroke points.
     */
    var cachedRegions: ArrayList<PathRegionNode>? = null

    @Expose
    @SerializedName("mode")
    var mode: Int = PenType.masking.value
        private set

    @Expose
    @SerializedName("patternType")
    var patternType: Int = MarkerStyle.CHECK.value

    @Expose
    @SerializedName("strokeColor")
    var strokeColor: Int = Color.argb(0.0f, 0.0f, 0.0f, 0.0f)

    @Expose
    @SerializedName("fillColor")
    var fillColor: Int = Color.argb(0.0f, 0.0f, 0.0f, 0.0f)

    @Expose
    @SerializedName("markerFrame")
    var markerFrame: PageRect = PageRect()
        private set

    @Expose
    @SerializedName("frame")
    var frame: PageRect = PageRect()
        private set

    @Expose
    @SerializedName("scale")
    private var scale: PointData = PointData(1.0f, 1.0f)

    @Expose
    @SerializedName("path")
    var path: MutableList<Stroke> = mutableListOf()
        private set

    @Expose
    @SerializedName("text")
    var text: String = ""

    /**
     * Number of points after which hitTest closes a buffered run and turns it into one region
     * node.
     */
    val maxSegmentCount = 10

    constructor(type: AnnotationType, patternType: MarkerStyle, strokeColor: Int, text: String) : super(
        type
    ) {
        this.type = type.value
        this.patternType = patternType.value
        this.strokeColor = strokeColor
        this.text = text
    }

    constructor(
        type: AnnotationType,
        patternType: MarkerStyle,
        strokeColor: Int,
        text: String,
        frames: ArrayList<RectF>,
        markerFrame: RectF
    ) : super(type) {
        this.type = type.value
        this.patternType = patternType.value
        this.strokeColor = strokeColor
        this.text = text
        path = GeometryUtils.toStrokes(frames, false, 0.0f)
        this.markerFrame = PageRect(markerFrame)

        // The frame is the union of all input rectangles. For example, (0,0,10,10) and
        // (20,5,30,15) give (0,0,30,15). With no rectangles, the frame falls back to an empty
        // PageRect.
        var currentRect: RectF? = null
        for (rect in frames) {
            if (currentRect == null) {
                currentRect = RectF(rect)
            } else {
                currentRect.union(rect)
            }
        }
        frame = if (currentRect != null)
            PageRect(currentRect)
        else {
            PageRect()
        }
    }

    /**
     * Builds a scaled copy of a stored annotation. Only the pattern, colours, text and strokes are
     * carried over. Stroke points and widths are multiplied by size.width, and the frames are then
     * rebuilt from the scaled data.
     */
    constructor(rawObject: QuizAnnotation, size: SizeF) : super(AnnotationType.fromValue(rawObject.type)) {
        patternType = rawObject.patternType

        strokeColor = rawObject.strokeColor
        fillColor = rawObject.fillColor
        text = String(rawObject.text.toCharArray())

        for (p in rawObject.path) {
            val width = p.width * size.width
            val points = ArrayList<PointData>()
            for (point in p.points) {
                // Both x and y are multiplied by size.width, so the stored y values are treated as
                // fractions of page width, not page height.
                points.add(PointData(point.x * size.width, point.y * size.width))
            }
            path.add(Stroke(points, width))
        }

        markerFrame = PageRect(
            rawObject.markerFrame.x * size.width,
            rawObject.markerFrame.y * size.width,
            rawObject.markerFrame.width * size.width,
            rawObject.markerFrame.height * size.width
        )
        var currentRect: RectF? = null
        // The frame is rebuilt as the union of each scaled stroke's bounding rectangle.
        getPaths().forEach { rect ->
            currentRect?.let {
                it.union(rect)
            } ?: run {
                currentRect = RectF(rect)
            }
        }
        frame = currentRect?.let { PageRect(it) } ?: PageRect()
    }

    fun hitTest(
        tracker: PathBuilder,
        rectF: RectF,
        region: Region,
        clipRegion: Region,
        lineWidth: Float
    ): Boolean {
        if (cachedBounds == null) {
            val points = GeometryUtils.toStrokePoints(lineWidth, path, false)
            // Half of the margin used for regions, but never below 1. With lineWidth 4000 this
            // gives max(1, 2) = 2. With lineWidth 100 it gives 1.
            val touchMargin = max(1.0f, lineWidth * 0.001f / 2.0f)
            cachedBounds = GeometryUtils.boundsOf(points)
            cachedBounds!!.inset(-touchMargin, -touchMargin)
        }
        // Fast rejection: a rectangle outside the padded bounds can't touch any region, so no
        // regions are built for it.
        if (cachedBounds != null && !RectF.intersects(cachedBounds!!, rectF)) {
            return false
        }

        // Hit regions are built lazily, one per run of maxSegmentCount points
        if (cachedRegions == null) {
            cachedRegions = ArrayList()
            val touchMargin = max(1.0f, lineWidth * 0.001f)
            val strokeMargin = max(1.0f, touchMargin / 2.0f)
            val points = GeometryUtils.toStrokePoints(lineWidth, path, true)
            var bufferPoints: ArrayList<StrokePoint>? = null
            var i = 0
            for (j in points.indices) {
                // A new buffer starts with the two points before j, clamped at index 0, so each
                // region overlaps the one before it. At j=0 the buffer begins with p0 repeated.
                val prev2Index = max(0, j - 2)
                val prevIndex = max(0, j - 1)
                val current = points[j]
                val prev1 = points[prevIndex]
                val prev2 = points[prev2Index]
                if (bufferPoints == null) {
                    bufferPoints = ArrayList()
                    bufferPoints.add(prev2)
                    bufferPoints.add(prev1)
                }
                bufferPoints.add(current)
                i++
                if (i > maxSegmentCount) {
                    val rects = GeometryUtils.segmentRects(strokeMargin, bufferPoints)
                    val shapePath = tracker.buildPath(bufferPoints, touchMargin)
                    val hitRegion = Region()
                    // If buildPath returns null, the node keeps an empty Region, and only its
                    // rects can still match.
                    shapePath?.let {
                        hitRegion.setPath(it, clipRegion)
                    }
                    val pathRegionNode = PathRegionNode().apply {
                        this.region = hitRegion
                        this.rects = rects
                    }
                    cachedRegions?.add(pathRegionNode)
                    bufferPoints = null
                    i = 0
                }
            }

            if (bufferPoints != null && !bufferPoints.isEmpty()) {
                val rects = GeometryUtils.segmentRects(strokeMargin, bufferPoints)
                // When the whole stroke has fewer than 3 points, the last buffered point is
                // repeated. A 1-point stroke gets 2 extra copies.
                val count = 3 - points.size
                if (count > 0) {
                    for (j in 0 until count) {
                        val point = bufferPoints.last()
                        bufferPoints.add(StrokePoint(point.x, point.y, point.width))
                    }
                }
                val shapePath = tracker.buildPath(bufferPoints, touchMargin)
                val hitRegion = Region()
                shapePath?.let {
                    hitRegion.setPath(it, clipRegion)
                }
                val pathRegionNode = PathRegionNode().apply {
                    this.region = hitRegion
                    this.rects = rects
                }
                cachedRegions?.add(pathRegionNode)
            }
        }
        // A hit in any single node is enough.
        cachedRegions?.forEach {
            if (it.intersects(rectF, region)) return true
        }
        return false
    }

    /**
     * Replaces each stroke with a stroke rebuilt from its bounding rectangle. Points and widths
     * are then scaled by size.width, and finally the result is normalised again.
     */
    fun resize(size: SizeF) {
        val currentPaths = getPaths()
        val newSuperPoints = GeometryUtils.toStrokes(currentPaths, false, 0.0f)
        path = newSuperPoints
        val scaledPathList = mutableListOf<Stroke>()
        for (p in path) {
            val width = p.width * size.width
            val points = ArrayList<PointData>()
            for (point in p.points) {
                points.add(
                    PointData(
                        point.x * size.width,
                        point.y * size.width
                    )
                )
            }
            scaledPathList.add(Stroke(points, width))
        }
        // scaledPathList holds new Stroke objects, so clearing path here does not lose the scaled
        // data.
        path.clear()
        // Width and height are swapped here, so stroke widths are divided by size.height.
        val scale = SizeF(size.height, size.width)
        for (p in scaledPathList) {
            val width = p.width / scale.width
            val points = GeometryUtils.normalizePoints(p.points, scale)
            path.add(Stroke(points, width))
        }
    }

    /**
     * Scales the normalised marker rectangle by page width, fits it with fitRect for the line
     * width and page size, then divides it back by page width.
     */
    fun adjustMarkerFrame(lineWidth: Float, pageSize: SizeF) {
        val rect = getMarkerRect()
        val scaledRect = GeometryUtils.scaleRect(rect, pageSize.width)
        val integerRect = GeometryUtils.fitRect(scaledRect, lineWidth, pageSize, false)
        val rotatedRect = GeometryUtils.divideRect(integerRect, pageSize.width)
        markerFrame = PageRect(rotatedRect)
    }

    /**
     * Carries over only type, pattern, colour and a copy of the text. An unknown patternType falls
     * back to CHECK. Strokes, frames and counts start empty in the copy.
     */
    override fun copy(): Drawable2 {
        val type = AnnotationType.fromValue(this.type)
        val style = MarkerStyle.values().firstOrNull { it.value == patternType } ?: MarkerStyle.CHECK
        return QuizAnnotation(type, style, strokeColor, String(text.toCharArray()))
    }

    /**
     * Treats frame as fractions of page width on both axes. Frame (0.1, 0.2, 0.3 wide, 0.05 high)
     * with pageWidth 1000 gives (100, 200, 400, 250).
     */
    override fun getBounds(pageWidth: Float): RectF {
        val currentBounds = frame.toRectF()
        val x = currentBounds.left * pageWidth
        val y = currentBounds.top * pageWidth
        val width = currentBounds.width() * pageWidth
        val height = currentBounds.height() * pageWidth
        return RectF(x, y, x + width, y + height)
    }

    /**
     * Tests against each stroke's bounding rectangle, not the stroke outline, so a point in the
     * empty corner of a diagonal stroke still counts.
     */
    fun containsPoint(hitPoint: PointF): Boolean {
        for (p in path) {
            if (p.getBounds().contains(hitPoint.x, hitPoint.y)) return true
        }
        return false
    }

    /**
     * Returns one bounds rectangle per stroke, in stroke order. An empty path gives an empty list.
     */
    fun getPaths(): ArrayList<RectF> {
        val paths = arrayListOf<RectF>()
        for (p in path) {
            paths.add(p.getBounds())
        }
        return paths
    }

    fun getMarkerRect(): RectF {
        return markerFrame.toRectF()
    }

    /**
     * Returns -1 when nothing has been answered. Otherwise it returns the percentage correct,
     * truncated: 2 correct and 1 wrong give 66.
     */
    fun getScore(): Int {
        if (correctCount == 0 && wrongCount == 0) return -1
        if (correctCount == 0) return 0
        val total = correctCount + wrongCount
        return (correctCount.toFloat() / total.toFloat() * 100).toInt()
    }
}
