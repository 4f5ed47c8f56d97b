/*
 * Models an ink markup, either a ball-pen underline or a highlighter, whose strokes, marker box
 * and overall frame come from a list of text boxes. Every constructor sets type through the base
 * class first and then derives penType from it. Most constructors turn the boxes into stroke
 * segments with GeometryUtils and end by taking frame as the union of a list of rectangles. The
 * copy constructor converts between page-width-relative and absolute coordinates. After
 * construction, rotateMarkerFrame and rescaleToPage rewrite the stored geometry in place. scale
 * carries no Expose mark, unlike the JSON fields.
 */
package annotation

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle
import app.drawing.model.PenType
import app.drawing2.PointData
import app.drawing2.PageRect
import app.drawing2.Stroke
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import drawing.Drawable2
import geometry.GeometryUtils

class InkAnnotation : TypedAnnotation {
    /**
     * Every constructor overwrites this default, either from isBallPen or, in the copy
     * constructor, from the source annotation.
     */
    @Expose
    @SerializedName("mode")
    private var penType = PenType.ballPen.value

    @Expose
    @SerializedName("dashtype")
    @get:JvmName("dashTypeValue")
    var dashType = LineStyle.LINE.value

    /**
     * rotateMarkerFrame treats this box as divided by the page width: it multiplies by the width
     * before rotating and divides again afterwards.
     */
    @Expose
    @SerializedName("markerFrame")
    @get:JvmName("markerFrameValue")
    var markerFrame = PageRect()

    /**
     * Computed only in the constructors. Later edits to paths, such as rescaleToPage, leave it as
     * it was, and getBounds reads it directly.
     */
    @Expose
    @SerializedName("frame")
    @get:JvmName("frameValue")
    var frame = PageRect()

    /**
     * The pdfPageRect constructor and rescaleToPage rewrite only strokes that hold exactly two
     * points.
     */
    @Expose
    @SerializedName("paths")
    @get:JvmName("pathsValue")
    var paths: MutableList<Stroke> = ArrayList()

    @Expose
    @SerializedName("text")
    @get:JvmName("textValue")
    @set:JvmName("textValue")
    var text = ""

    @Expose
    @SerializedName("strokeColor")
    @get:JvmName("strokeColorValue")
    @set:JvmName("strokeColorValue")
    var strokeColor = 0

    /**
     * getPathRects hands this value to Stroke.getRotatedBounds for every stroke. The pdfPageRect
     * constructor stores the rotation angle here.
     */
    @JvmField
    var scale = 0.0

    constructor(
        type: AnnotationType,
        strokeColor: Int,
        rotate: Float,
        text: String,
        frames: ArrayList<RectF>,
        markerFrame: RectF,
        scale: Double
    ) : super(type) {
        // super(type) has already set type, so isBallPen sees the type passed in:
        // annotationBallPen selects the ball-pen mode and any other type selects the highlighter
        // mode.
        penType = if (this.isBallPen) PenType.ballPen.value else PenType.highlighter.value
        this.dashType = LineStyle.LINE.value
        this.strokeColor = strokeColor
        this.text = text
        // Boxes become stroke segments along each box's bottom (ball pen) or centre line.
        this.paths = GeometryUtils.rectsToSegments(frames, isBallPen, rotate, 0)
        // The first box is copied so that union() never mutates the caller's RectF. With no boxes
        // tmpRect stays null and frame falls back to an empty PageRect(). This frame is the union
        // of the input boxes, not of the generated strokes.
        var tmpRect: RectF? = null
        for (rect in frames) {
            if (tmpRect == null) {
                tmpRect = RectF(rect)
                continue
            }
            tmpRect.union(rect)
        }
        this.frame = if (tmpRect != null) PageRect(tmpRect) else PageRect()
        this.markerFrame = PageRect(markerFrame)
        this.scale = scale
    }

    /**
     * Works like the scale variant, but passes creationOrg on to rectsToSegments and leaves scale
     * at its default of 0.0.
     */
    constructor(
        type: AnnotationType,
        strokeColor: Int,
        rotate: Float,
        text: String,
        frames: ArrayList<RectF>,
        markerFrame: RectF,
        creationOrg: Int
    ) : super(type) {
        penType = if (this.isBallPen) PenType.ballPen.value else PenType.highlighter.value
        this.dashType = LineStyle.LINE.value
        this.strokeColor = strokeColor
        this.text = text
        this.paths = GeometryUtils.rectsToSegments(frames, isBallPen, rotate, creationOrg)
        var tmpRect: RectF? = null
        for (rect in frames) {
            if (tmpRect == null) {
                tmpRect = RectF(rect)
                continue
            }
            tmpRect.union(rect)
        }
        this.frame = if (tmpRect != null) PageRect(tmpRect) else PageRect()
        this.markerFrame = PageRect(markerFrame)
    }

    /**
     * Delegates to the scale constructor with a scale of 0.0.
     */
    constructor(
        type: AnnotationType,
        uuid: Int,
        strokeColor: Int,
        rotate: Float,
        text: String,
        frames: ArrayList<RectF>,
        markerFrame: RectF
    ) : this(
        type,
        strokeColor,
        rotate,
        text,
        frames,
        markerFrame,
        0.0
    )

    /**
     * @param type Record the marker style
     * @param strokeColor Annotation color
     * @param text Marker text
     * @param frames Marker boxes
     * @param markerFrame box boundary rect
     * @param rotate pdf current rotate
     * @param pdfPageRect pdf current draw rect
     * @param orgPageSize original page size
     */
    constructor(
        type: AnnotationType,
        strokeColor: Int,
        text: String,
        frames: ArrayList<RectF>,
        markerFrame: RectF,
        rotate: Float,
        pdfPageRect: RectF,
        orgPageSize: SizeF
    ) : super(type) {
        penType = if (this.isBallPen) PenType.ballPen.value else PenType.highlighter.value
        this.dashType = LineStyle.LINE.value
        this.strokeColor = strokeColor
        this.text = text
        // Created strokes path
        this.paths = GeometryUtils.rectsToSegments(frames, isBallPen, 0f, 0)
        // Segments were generated without rotation. Each two-point segment is now rotated about
        // the page centre and shifted by a correction offset, while strokes with any other point
        // count keep their generated points.
        for (rectStroke in this.paths) {
            if (rectStroke.points.size == 2) {
                val firstPointF = rectStroke.points.first()
                val endPointF = rectStroke.points.last()
                // The correction is computed only when the page rect has a finite, positive width
                // and height; otherwise the pair is null and the stroke is skipped unchanged.
                val originDrawingRect = RectF(pdfPageRect)
                // Trans points from created pointF origin with rotation, to without rotation
                val rotatedRect0 =
                    if (!originDrawingRect.width().isNaN() && !originDrawingRect.width()
                            .isInfinite() && !(originDrawingRect.width() <= 0) && !originDrawingRect.height()
                            .isNaN() && !originDrawingRect.height().isInfinite() && !(originDrawingRect.height() <= 0)
                    ) {
                        // [TAG 1]) 先将矩形的原始坐标数据归零
                        val tmpRect = RectF(originDrawingRect)
                        tmpRect.offset(-originDrawingRect.left, -originDrawingRect.top)

                        // [TAG 2]) 以归零后的坐标数据计算其矩形的旋转后的最大矩形的尺寸，及单位尺寸向量。
                        val curDbgRect2 = RectF(tmpRect)
                        // unitSizeF is the bounding box of the rotated page divided by its
                        // unrotated size. For example, 200x100 at 90 degrees gives 0.5 and 2.0.
                        val curDbgMatrix = Matrix()
                        curDbgMatrix.setRotate(
                            rotate, tmpRect.centerX(), tmpRect.centerY()
                        )
                        curDbgMatrix.mapRect(curDbgRect2)
                        val unitSizeF = SizeF(
                            curDbgRect2.width() / tmpRect.width(),
                            curDbgRect2.height() / tmpRect.height()
                        )

                        // [TAG 3]) 以原坐标反向计算出其原来的端点
                        // [TAG 3.1] 先将原始端点旋转到零旋转状态
                        val unRotateSrcPt1 = PointF(0f, 0f)

                        // Because curDbgRate is -rotate, reverseRate and the rotation applied to
                        // rotatedVtlRect both come out as +rotate.
                        var curDbgRate = -rotate
                        val reverseRate = -curDbgRate.toDouble()

                        // [TAG 3.2] 指定将原始矩阵反向旋转，得到一个虚拟的矩阵(角度原始，坐标偏移)
                        val rotatedVtlRect = RectF(tmpRect)
                        val curDbgRotatedMatrix = Matrix()
                        curDbgRotatedMatrix.setRotate(
                            -curDbgRate,
                            tmpRect.centerX(), tmpRect.centerY()
                        )
                        // rotatedVtlRect becomes the axis-aligned bounds of the page box after it
                        // is rotated about its own centre.
                        curDbgRotatedMatrix.mapRect(rotatedVtlRect)

                        // [TAG 3.3] 以虚拟的坐标，求出虚拟端点的相对位移
                        var rotateVtlOldPt1: PointF
                        // Rotates the page origin (0,0) about the page centre. If Matrix throws,
                        // the unrotated origin is kept.
                        run {
                            val curDbgPtCenter =
                                PointF(tmpRect.centerX(), tmpRect.centerY())
                            val pf = floatArrayOf(unRotateSrcPt1.x, unRotateSrcPt1.y)
                            var retPt = unRotateSrcPt1
                            try {
                                val debugMatrix = Matrix()
                                debugMatrix.setRotate(
                                    reverseRate.toFloat(),
                                    curDbgPtCenter.x, curDbgPtCenter.y
                                )

                                // 映射点
                                debugMatrix.mapPoints(pf)
                                retPt = PointF(pf[0], pf[1])
                            } catch (ex: Exception) {
                                // keeps the unrotated point
                            }
                            rotateVtlOldPt1 = retPt
                        }
                        // The rotated origin is expressed as fractions of the rotated bounds.
                        // Those same fractions of the unrotated box then give the corner the
                        // origin corresponds to.
                        rotateVtlOldPt1.offset(-rotatedVtlRect.left, -rotatedVtlRect.top)
                        val xlvlPct = rotateVtlOldPt1.x / rotatedVtlRect.width()
                        val ylvlPct = rotateVtlOldPt1.y / rotatedVtlRect.height()
                        var oldVirtualPt1 = PointF(
                            tmpRect.width() * xlvlPct,
                            tmpRect.height() * ylvlPct
                        )
                        // 切换到实际偏移和尺寸
                        oldVirtualPt1.offset(tmpRect.left, tmpRect.top)

                        // [TAG 3.4] Check notRotate
                        val unRotateCenterPt = unRotateSrcPt1
                        val centerAndRotateOldPf =
                            PointF(tmpRect.centerX(), tmpRect.centerY())
                        // Rotates the origin again, without the bounds offset. If this fails, it
                        // falls back to oldVirtualPt1, which makes the correction zero.
                        val retPt = run {
                            val pf = floatArrayOf(unRotateCenterPt.x, unRotateCenterPt.y)
                            val ret = try {
                                val debugMatrix = Matrix()
                                debugMatrix.setRotate(
                                    rotate,
                                    centerAndRotateOldPf.x, centerAndRotateOldPf.y
                                )
                                debugMatrix.mapPoints(pf)
                                PointF(pf[0], pf[1])
                            } catch (ex: Exception) {
                                null
                            }
                            ret ?: oldVirtualPt1
                        }
                        val retDbgPt = retPt
                        // Example: a 200x100 page at rotate 90. setRotate turns (0,0) about
                        // (100,50) into (150,-50), and the rotated bounds are (50,-50,150,150).
                        // The fractions are therefore 1 and 0, oldVirtualPt1 is (200,0) and
                        // checkValue is (-50,-50). With rotate 0 the correction is (0,0).
                        var checkValue = PointF(
                            retDbgPt.x - oldVirtualPt1.x,
                            retDbgPt.y - oldVirtualPt1.y
                        )
                        Pair<SizeF, PointF>(unitSizeF, checkValue)
                    } else null

                // The stroke keeps the unrotated points it was generated with.
                if (rotatedRect0 == null) {
                    continue
                }
                val offset = rotatedRect0.second
                val x = offset.x
                val y = offset.y
                // If rotatePoint returns null, the break ends the whole loop, so this stroke and
                // every later one keep their generated points.
                val srcPt2 =
                    GeometryUtils.rotatePoint(
                        firstPointF.toPointF(),
                        PointF(pdfPageRect.centerX(), pdfPageRect.centerY()),
                        rotate.toDouble()
                    )
                        ?: break
                val endPt2 =
                    GeometryUtils.rotatePoint(
                        endPointF.toPointF(),
                        PointF(pdfPageRect.centerX(), pdfPageRect.centerY()),
                        rotate.toDouble()
                    )
                        ?: break
                // Subtracting checkValue shifts the rotated segment by the gap between the rotated
                // origin and its matching unrotated corner.
                val p0 = PointData(srcPt2.x - x, srcPt2.y - y)
                val p1 = PointData(endPt2.x - x, endPt2.y - y)
                // The points are replaced inside the existing Stroke, so its width is unchanged.
                rectStroke.points.clear()
                rectStroke.points.add(p0)
                rectStroke.points.add(p1)
            }
        }
        // Unlike the first two constructors, frame here comes from the rewritten strokes through
        // getPathRects, not from the input boxes.
        var tmpRect: RectF? = null
        for (rect in getPathRects()) {
            if (tmpRect == null) {
                tmpRect = RectF(rect)
                continue
            }
            tmpRect.union(rect)
        }
        this.frame = if (tmpRect != null) PageRect(tmpRect) else PageRect()
        this.markerFrame = PageRect(markerFrame)
        // The rotation angle is kept in scale, which getPathRects later passes to
        // getRotatedBounds.
        this.scale = rotate.toDouble()
    }

    /**
     * With toReal, values are divided by the page width to become width-relative; otherwise they
     * are multiplied by it to become absolute. x, y and heights all use size.width, so the page
     * height never enters the result. Example: width 600 and marker x 0.5 without toReal gives
     * 300.
     */
    constructor(rawObject: InkAnnotation, size: SizeF, toReal: Boolean) : super(
        AnnotationType.fromValue(rawObject.type)
    ) {
        penType = rawObject.getPenType()
        dashType = LineStyle.LINE.value
        strokeColor = rawObject.getStrokeColor()
        text = String(rawObject.getText().toCharArray())
        scale = rawObject.scale
        if (toReal) {
            for (rectStroke in rawObject.getPaths()) {
                val tmpSize = size
                // The stroke width is divided by the page width here, while the points go through
                // scalePointsBySize with the whole size.
                val newWidth = rectStroke.width / tmpSize.width
                val fromPoints = rectStroke.points
                val entity = GeometryUtils.scalePointsBySize(fromPoints, tmpSize)
                this.paths.add(Stroke(entity, newWidth))
            }
            val oldMarkerPageRect = rawObject.getMarkerFrame()
            // A zero page width makes the divisor fall back to 1, which leaves the marker values
            // unchanged.
            val fixedWidth = size.width
            this.markerFrame = PageRect(
                x = oldMarkerPageRect.x / if (fixedWidth != 0f) fixedWidth else 1f,
                y = oldMarkerPageRect.y / if (fixedWidth != 0f) fixedWidth else 1f,
                width = oldMarkerPageRect.width / if (fixedWidth != 0f) fixedWidth else 1f,
                height = oldMarkerPageRect.height / if (fixedWidth != 0f) fixedWidth else 1f
            )
        } else {
            for (rectStroke in rawObject.getPaths()) {
                // Multiplying needs no zero guard: a zero width simply collapses points and widths
                // to 0.
                val fixedWidth = rectStroke.width * size.width
                val fromPoints = rectStroke.points
                val tmpPoints = ArrayList<PointData>()
                for (pt in fromPoints) {
                    tmpPoints.add(
                        PointData(
                            pt.x * size.width,
                            pt.y * size.width
                        )
                    )
                }
                this.paths.add(Stroke(tmpPoints, fixedWidth))
            }
            val fixedWidth = size.width
            val oldMarkerPageRect = rawObject.getMarkerFrame()
            this.markerFrame = PageRect(
                oldMarkerPageRect.x * fixedWidth,
                oldMarkerPageRect.y * fixedWidth,
                oldMarkerPageRect.width * fixedWidth,
                oldMarkerPageRect.height * fixedWidth
            )
        }
        // frame is rebuilt from the converted strokes, using the scale copied from the source.
        var tmpRect: RectF? = null
        for (rect in getPathRects()) {
            if (tmpRect == null) {
                tmpRect = RectF(rect)
                continue
            }
            tmpRect.union(rect)
        }
        this.frame = if (tmpRect != null) PageRect(tmpRect) else PageRect()
    }

    /**
     * Decides both penType and where rectsToSegments places each segment.
     */
    val isBallPen: Boolean
        get() = type == AnnotationType.annotationBallPen.value

    // Own JVM name: the base class's isHighlighter() (which also counts drawing highlighters) keeps its name.
    val isHighlighter: Boolean
        @JvmName("isInkHighlighter") get() = type == AnnotationType.annotationHighlighter.value

    /** The mark's own highlighter test (the base class's isHighlighter() also counts drawings). */
    fun isHighlighter2(): Boolean = isHighlighter

    fun getDashType(): Int {
        return dashType
    }

    fun getFrame(): PageRect {
        return frame
    }

    /**
     * Returns one rectangle per stroke, in path order. With no strokes the list is empty, and the
     * constructors then fall back to an empty frame.
     */
    fun getPathRects(): ArrayList<RectF> {
        val rects = ArrayList<RectF>()
        for (stroke in this.paths) {
            rects.add(stroke.getRotatedBounds(this.scale))
        }
        return rects
    }

    fun getMarkerBounds(): RectF {
        return markerFrame.toRectF()
    }

    fun getMarkerFrame(): PageRect {
        return this.markerFrame
    }

    fun getPenType(): Int {
        return penType
    }

    fun setPenType(penType: Int) {
        this.penType = penType
    }

    fun getPaths(): MutableList<Stroke> {
        return this.paths
    }

    fun getStrokeColor(): Int {
        return strokeColor
    }

    /**
     * Reports only the first stroke's width, or 0 when there are no strokes.
     */
    fun getStrokeWidth(): Float {
        return if (this.paths.isEmpty()) 0f else this.paths[0].width.toFloat()
    }

    fun getText(): String {
        return text
    }

    fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
    }

    fun setText(text: String) {
        this.text = text
    }

    /**
     * The box is scaled up by the page width, run through computeMarkerRect with the rotation, and
     * divided back, so markerFrame stays width-relative.
     */
    fun rotateMarkerFrame(rotateValue: Float, pageSize: SizeF) {
        var newRect = this.markerFrame.toRectF()
        newRect = GeometryUtils.scaleRect(newRect, pageSize.width)
        newRect = GeometryUtils.computeMarkerRect(newRect, rotateValue, pageSize, false)
        newRect = GeometryUtils.divideRect(newRect, pageSize.width)
        this.markerFrame = PageRect(newRect)
    }

    /**
     * Both coordinates of each two-point stroke, and its width, are multiplied by the same page
     * width-to-height ratio. frame and markerFrame are left untouched.
     */
    fun rescaleToPage(
        drawingRect: RectF, orgPageSize: SizeF, rotateValue: Float
    ) {
        for (rectStroke in this.paths) {
            if (rectStroke.points.size == 2) {
                val firstPointF = rectStroke.points.first()
                val endPointF = rectStroke.points.last()
                val fixedPt1 = GeometryUtils.rotatePointInRect(firstPointF.toPointF(), drawingRect, rotateValue)
                val fixedPt2 = GeometryUtils.rotatePointInRect(endPointF.toPointF(), drawingRect, rotateValue)

                // Example: a 600x800 original page gives 0.75, so a rotated point at (400,200)
                // becomes (300,150) and a width-4 stroke becomes width 3.
                val computeScaleTimes = orgPageSize.width / orgPageSize.height
                var newFixedPt1 = PointF(
                    fixedPt1.x * computeScaleTimes, fixedPt1.y * computeScaleTimes
                )
                var newFixedPt2 = PointF(
                    fixedPt2.x * computeScaleTimes, fixedPt2.y * computeScaleTimes
                )

                rectStroke.points.clear()
                rectStroke.points.add(PointData(newFixedPt1.x, newFixedPt1.y))
                rectStroke.points.add(PointData(newFixedPt2.x, newFixedPt2.y))
                rectStroke.scaleWidth(computeScaleTimes)
            }
        }
    }

    /**
     * The copy goes through the constructor taking the scale, so the copy's frame is the union of
     * the stroke bounds; the strokes themselves are copied point by point with their widths.
     */
    override fun copy(): Drawable2 {
        val copied = InkAnnotation(
            AnnotationType.fromValue(type),
            getStrokeColor(),
            0f,
            String(getText().toCharArray()),
            ArrayList(getPathRects().map { RectF(it) }),
            getMarkerFrame().toRectF(),
            this.scale
        )
        // The segments the constructor generated from the bounds are discarded here. Because every
        // Stroke and PointData is new, later edits to either annotation's points do not reach the
        // other.
        copied.paths = this.paths.mapTo(ArrayList()) { s ->
            Stroke(ArrayList(s.points.map { p -> PointData(p.x, p.y) }), s.width)
        }
        return copied
    }

    /**
     * Returns the ink frame scaled by [zoom].
     *
     * @param zoom Scale factor applied to the frame.
     * @return RectF describing ink frame.
     */
    override fun getBounds(zoom: Float): RectF {
        // Example: frame (10,20) with size 30x40 at zoom 2 gives (20,40,80,120).
        val rectFrame = frame.toRectF()
        val curLeft = rectFrame.left * zoom
        val curTop = rectFrame.top * zoom
        val curRight = curLeft + rectFrame.width() * zoom
        val curBottom = curTop + rectFrame.height() * zoom
        return RectF(
            curLeft, curTop, curRight, curBottom
        )
    }
}
