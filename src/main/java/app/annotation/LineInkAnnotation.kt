/*
 * Turns a list of view-space stroke points, each with its own width, into a PDF ink annotation, or
 * passes an existing shape annotation to drawFlattened when canvas info is set. draw maps the
 * points into PDF space for the ink list and the encoded vector data, then builds the appearance.
 * With three or more points it runs them through a SmoothPenBrush to get one StrokeState per
 * segment. It fills all segment outlines in one path and adds round dots made by createStrokePath.
 * With one or two points it strokes one plain path, and the annotation is closed only after every
 * object is appended.
 */
package app.annotation

import android.graphics.Color
import android.graphics.PointF
import app.control.AnnotationDashStyles
import app.drawing.PointPair
import app.drawing.DrawingObject.Companion as PointUtils
import app.drawing.SmoothPenBrush
import app.drawing.model.LineStyle
import app.drawing2.PointData
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils
import annotation.PathCodec
import annotation.Shape
import kotlin.math.sqrt

/**
 * Ink shape item whose points carry widths; all constructor values are passed unchanged to
 * ShapeItem.
 */
class LineInkAnnotation(
    type: Int,
    blendMode: Int,
    strokeWidth: Float,
    color: Int,
    points: MutableList<StrokePoint>,
    opacity: Double,
) : ShapeItem(type, blendMode, strokeWidth, color, points, opacity) {

    /**
     * Draws this item onto the page held by pageRef, mapping view coordinates to PDF coordinates
     * with pageInfo and viewBounds. It returns with no output when documentRef or pageRef is null,
     * when points is empty, or when the page reference no longer resolves. When canvasInfo is set
     * and annotationRef resolves to a Shape, it hands off to drawFlattened and creates nothing.
     * Otherwise each call creates a new INK annotation.
     */
    override fun draw(pageInfo: PdfPageInfo, viewBounds: Rect) {
        val documentRef = this.documentRef ?: return
        val pageRef = this.pageRef ?: return

        if (this.points.size <= 0) {
            return
        }

        // Both conditions must hold for the flattened branch; if annotationRef is missing or is
        // not a Shape, a fresh annotation is built below even when canvasInfo is set.
        if (this.canvasInfo != null) {
            val pdfAnnotation = this.annotationRef?.get() as? Shape
            if (pdfAnnotation != null) {
                drawFlattened(this.canvasInfo!!, pdfAnnotation)
                return
            }
        }

        val colorData = this.color
        val r = Color.red(colorData)
        val g = Color.green(colorData)
        val b = Color.blue(colorData)
        val a = Color.alpha(colorData)
        val strokeColor = com.belvirix.androidpdfium.util.Color(r, g, b, a)

        val strokeWidth = this.strokeWidth
        val hStrokeWidth = strokeWidth / 2f

        // The bounds are grown by half the stroke width on every side so the stroke edge fits
        // inside; for example, points spanning x 10..50 with strokeWidth 4 give x 8..52.
        val rect = GeometryUtils.boundsOfPointList(this.points)
        rect.inset(-hStrokeWidth, -hStrokeWidth)

        val page = pageRef.get() ?: return
        val pdfAnot = page.createAnnot(PdfAnnotationSubTypes.INK)
        if (pdfAnot != null) {
            val rectForCreation = Rect(rect.left, rect.top, rect.right, rect.bottom)
            val pdfRect = TransformationHelper.convertViewRectToPDFRect(rectForCreation, pageInfo, viewBounds)
            if (pdfRect != null) {
                pdfAnot.setRect(pdfRect)
            }

            // Stores the inherited type under a custom key so the annotation can be recognised
            // when read back.
            pdfAnot.setNumberValue("BelvirixType", type)

            val drawingPoints = ArrayList<StrokePoint>()

            val pdfPoints = ArrayList<com.belvirix.androidpdfium.util.PointF>()
            // Points whose conversion returns null are dropped from both the ink list and
            // drawingPoints, so the two stay the same length but may be shorter than points.
            for (point in this.points) {
                val rectPoint = Point(point.x, point.y)

                val pdfPoint = TransformationHelper.convertViewPointToPDFPoint(rectPoint, pageInfo, viewBounds)

                if (pdfPoint != null) {
                    pdfPoints.add(com.belvirix.androidpdfium.util.PointF(pdfPoint.x, pdfPoint.y))

                    drawingPoints.add(StrokePoint(pdfPoint.x, pdfPoint.y, point.width))
                }
            }
            pdfAnot.setInkList(mutableListOf(pdfPoints))

            // The PDF-space points keep their original widths and are encoded against a zero
            // origin.
            val vectorData = PathCodec.encodePoints(PointData(0.0f, 0.0f), drawingPoints)
            pdfAnot.setStringValue("BelvirixVectorPoints", vectorData)

            pdfAnot.setColor(PdfAnnotationColorTypes.Color, strokeColor)
            pdfAnot.setLineWidth(strokeWidth)

            val brush = SmoothPenBrush()

            var result: ArrayList<SmoothPenBrush.StrokeState>? = null
            // Three or more points get the variable-width outline; one or two points fall to the
            // else branch, because result then stays null.
            if (this.points.size > 2) {
                result = ArrayList<SmoothPenBrush.StrokeState>()

                // p1 trails one raw point behind prevPoint, and both start at the first point.
                var p1 = PointF(this.points[0].x, this.points[0].y)
                var prevPoint = PointF(this.points[0].x, this.points[0].y)

                val count = this.points.size
                for (i in 0 until count) {
                    val curPoint = this.points[i]
                    // The first point only resets the brush and marks a pending cap, so no state
                    // is added for it; five points therefore give four states.
                    if (i == 0) {
                        brush.shape = PointPair(PointF(0.0f, 0.0f), PointF(0.0f, 0.0f))
                        brush.hasPendingCap = true
                    } else {
                        val point = PointF(prevPoint.x, prevPoint.y)
                        prevPoint = PointF(curPoint.x, curPoint.y)
                        var index = i
                        if (i < 0) {
                            index = 0
                        }
                        // i is at least 1 here, so only index3 can clamp: at i = 1 it becomes 0,
                        // so pPW and pW both read points[0].width.
                        var index2 = index - 1
                        if (index2 < 0) {
                            index2 = 0
                        }
                        var index3 = index - 2
                        if (index3 < 0) {
                            index3 = 0
                        }

                        val w = this.points[index].width
                        val pW = this.points[index2].width
                        val pPW = this.points[index3].width

                        val s = SmoothPenBrush.StrokeState()

                        // Here prevPoint is the current point and point is the one before it, so
                        // mid is the midpoint of the last two raw points. Trace with P0, P1, P2:
                        // at i = 2 on the non-cap path, p1 becomes mid(P1, P0), p2 is P1, and mid
                        // is mid(P1, P2). The segment then runs between two midpoints with the raw
                        // point P1 as its control.
                        val mid = PointUtils.midpoint(prevPoint, point)
                        val p2: PointF
                        // While a cap is pending, p1 stays on the raw point and the control point
                        // p2 is taken halfway toward mid.
                        if (brush.hasPendingCap) {
                            p2 = PointUtils.midpoint(p1, mid)
                        } else {
                            p1 = PointUtils.midpoint(point, p1)
                            p2 = point
                        }

                        s.origin = PointF(p1.x, p1.y)

                        var leftCurve = PointPair(PointF(), PointF())

                        // Widths are averaged so each segment blends into its neighbour; for
                        // example, pW 2 and w 4 give 3.
                        val startWidth1 = (pW + w) / 2.0f
                        val startWidth2 = (pPW + w) / 2.0f

                        // With a pending cap, the left edge is computed fresh from prevPoint to p1
                        // with a negated weight. Otherwise it reuses brush.shape, the right edge
                        // stored by the previous segment, so neighbouring outlines share an edge.
                        if (brush.hasPendingCap) {
                            val segmentDistance = SmoothPenBrush.distance(prevPoint, p1)
                            val currentWeight = SmoothPenBrush.clampWidth(brush.maxWidth / segmentDistance, brush.maxWidth)
                            val pPoint = PointPair(prevPoint, p1)
                            leftCurve = brush.computeOffsetCurve(pPoint, -currentWeight, w, startWidth1)
                        } else {
                            brush.shape?.let {
                                leftCurve = it
                            }
                        }

                        val segmentDistance1 = SmoothPenBrush.distance(p1, p2)
                        val currentWeight1 = SmoothPenBrush.clampWidth(brush.maxWidth / segmentDistance1, brush.maxWidth)

                        val p0p1 = PointPair(p1, mid)
                        val tailCurve = SmoothPenBrush.calcControlPoints(p0p1, p2, currentWeight1, startWidth1)

                        val segmentDistance2 = SmoothPenBrush.distance(p2, mid)
                        val currentWeight2 = SmoothPenBrush.clampWidth(brush.maxWidth / segmentDistance2, brush.maxWidth)

                        val pointPairX = PointPair(p2, mid)
                        val leftCurve1 = brush.computeOffsetCurve(pointPairX, currentWeight2, w, startWidth2)

                        // Kept in brush.shape so the next iteration can use it as its left edge.
                        brush.shape = leftCurve1
                        s.tailCurve = tailCurve
                        s.leftCurve = leftCurve
                        s.rightCurve = leftCurve1
                        s.anchor = PointF(p1.x, p1.y)

                        result.add(s)

                        // The previous raw point becomes p1, which the next iteration's midpoint
                        // step relies on.
                        p1 = point
                    }
                }
            }

            if (result != null && result.isNotEmpty()) {
                val lastState = result.lastOrNull()
                if (lastState != null) {
                    val point = lastState.origin
                    val startPoint = Point(point.x, point.y)

                    val pdfPoint = TransformationHelper.convertViewPointToPDFPoint(startPoint, pageInfo, viewBounds)
                    if (pdfPoint != null) {
                        // The combined outline path is anchored at the last state's origin; every
                        // state then starts its own subpath with moveTo.
                        val tempPath = documentRef.get()?.createPathObject(pdfPoint)
                        if (tempPath != null) {
                            tempPath.setStrokeColor(strokeColor)
                            tempPath.setFillColor(strokeColor)
                            // Width 0 and a winding fill mean the variable-width stroke is drawn
                            // by filling the segment outlines, not by stroking them.
                            tempPath.setStrokeWidth(0.0f)
                            tempPath.setDrawMode(com.belvirix.androidpdfium.PdfFillModes.WINDING, true)
                            tempPath.setLineCap(com.belvirix.androidpdfium.PdfLineCaps.ROUND)
                            tempPath.setLineJoin(com.belvirix.androidpdfium.PdfLineJoins.ROUND)

                            val arraySize = result.size
                            for (i in 0 until arraySize) {
                                val stroke = result[i]
                                // A state missing any curve is skipped, and so is a state whose
                                // four points fail conversion. Because all conversions happen
                                // before moveTo, a skipped state adds neither an outline nor a
                                // dot.
                                val lCurve = stroke.leftCurve ?: continue
                                val rCurve = stroke.rightCurve ?: continue
                                val tCurve = stroke.tailCurve ?: continue

                                val desPoint2 = CoordinateConverter.toPointFromPointF(stroke.origin)
                                val desPoint3 = CoordinateConverter.toPointFromPointF(stroke.anchor)
                                val desPoint4 = CoordinateConverter.toPointFromPointF(lCurve.firstPoint)
                                val desPoint5 = CoordinateConverter.toPointFromPointF(rCurve.secondPoint)

                                val oPoint = CoordinateConverter.convertViewPointToPdf(desPoint2, pageInfo, viewBounds) ?: continue
                                val lPoint = CoordinateConverter.convertViewPointToPdf(desPoint3, pageInfo, viewBounds) ?: continue
                                val cPoint = CoordinateConverter.convertViewPointToPdf(desPoint4, pageInfo, viewBounds) ?: continue
                                val rPoint = CoordinateConverter.convertViewPointToPdf(desPoint5, pageInfo, viewBounds) ?: continue

                                // Outline of the segment: left edge, curve across, right edge, curve back
                                tempPath.moveTo(oPoint)
                                tempPath.lineTo(cPoint)
                                BezierPathHelper.addBezier(tempPath, pageInfo, viewBounds, lCurve.firstPoint, tCurve.firstPoint, rCurve.firstPoint)
                                tempPath.lineTo(rPoint)
                                BezierPathHelper.addBezier(tempPath, pageInfo, viewBounds, rCurve.secondPoint, tCurve.secondPoint, lCurve.secondPoint)
                                tempPath.lineTo(lPoint)

                                // A round dot is placed over the right edge's chord to smooth the
                                // joint, using the chord length as its width. For example, ends
                                // (0,0) and (6,8) give width 10 centred at (3,4).
                                val odx = rCurve.secondPoint.x - rCurve.firstPoint.x
                                val ody = rCurve.secondPoint.y - rCurve.firstPoint.y
                                val ddistance = sqrt(ody * ody + odx * odx)

                                val dcenterPoint = PointF((rCurve.secondPoint.x + rCurve.firstPoint.x) / 2.0f, (rCurve.secondPoint.y + rCurve.firstPoint.y) / 2.0f)

                                val tempPath2 = createStrokePath(StrokePoint(dcenterPoint.x, dcenterPoint.y, ddistance), pageInfo, viewBounds, strokeColor)
                                if (tempPath2 != null) {
                                    pdfAnot.appendObject(tempPath2)
                                }
                            }

                            // The outline is appended after all joint dots, so it comes after them
                            // in the annotation's object order.
                            tempPath.setBlendMode(this.blendMode)
                            pdfAnot.appendObject(tempPath)

                            // The last raw point gets its own dot at its own width, covering the
                            // stroke's end.
                            val lastIndex = this.points.lastOrNull()
                            if (lastIndex != null) {
                                val tempPath4 = createStrokePath(lastIndex, pageInfo, viewBounds, strokeColor)
                                if (tempPath4 != null) {
                                    pdfAnot.appendObject(tempPath4)
                                }
                            }
                            pdfAnot.removeObject(0)
                        }
                    }
                }

            } else {
                val pathPoints = mutableListOf(PointF(), PointF(), PointF())

                // With at most two points, both are taken off the front of a copy of points, so the
                // annotation's own list is kept; a single point is used as both ends.
                val remainingPoints = this.points.toMutableList()
                // A single point supplies both ends, so the stroke becomes a zero-length line that
                // round caps render as a dot of strokeWidth diameter.
                pathPoints[0] = CoordinateConverter.toPointF(remainingPoints.removeAt(0))
                pathPoints[1] = if (remainingPoints.isNotEmpty()) CoordinateConverter.toPointF(remainingPoints.removeAt(0)) else PointF(pathPoints[0].x, pathPoints[0].y)
                val desPoint = CoordinateConverter.toPointFromPointF(pathPoints[0])

                val pdfPoint = CoordinateConverter.convertViewPointToPdf(desPoint, pageInfo, viewBounds)
                if (pdfPoint != null) {
                    val pdfPath = documentRef.get()?.createPathObject(pdfPoint)
                    if (pdfPath != null) {
                        pdfPath.setStrokeColor(com.belvirix.androidpdfium.util.Color(r, g, b, a))
                        pdfPath.setStrokeWidth(strokeWidth)
                        // This path is stroked, not filled, at the item's uniform strokeWidth;
                        // per-point widths are not used here.
                        pdfPath.setDrawMode(com.belvirix.androidpdfium.PdfFillModes.NONE, true)
                        pdfPath.setLineCap(com.belvirix.androidpdfium.PdfLineCaps.ROUND)
                        pdfPath.setLineJoin(com.belvirix.androidpdfium.PdfLineJoins.ROUND)

                        // With at most two input points, both are consumed above, so this branch
                        // draws a straight line from the first point to the second.
                        if (remainingPoints.size == 0) {
                            val endPoint = CoordinateConverter.toPointFromPointF(pathPoints[1])
                            val pdfEndPoint = CoordinateConverter.convertViewPointToPdf(endPoint, pageInfo, viewBounds)
                            if (pdfEndPoint != null) {
                                pdfPath.lineTo(pdfEndPoint)
                            }
                        } else if (remainingPoints.size >= 1) {
                            for (point in remainingPoints) {
                                pathPoints[2] = PointF(point.x, point.y)

                                val sPoint = PointF(pathPoints[0].x, pathPoints[0].y)
                                val ePoint = PointF(pathPoints[1].x, pathPoints[1].y)
                                val newPoint = PointF((pathPoints[1].x + pathPoints[2].x) / 2.0f, (pathPoints[1].y + pathPoints[2].y) / 2.0f)

                                // Quadratic control point raised to cubic control points
                                val c1Point = PointF(
                                    (ePoint.x - sPoint.x) * 2f / 3f + sPoint.x,
                                    (ePoint.y - sPoint.y) * 2f / 3f + sPoint.y
                                )

                                val c2Point = PointF(
                                    (ePoint.x - newPoint.x) * 2f / 3f + newPoint.x,
                                    (ePoint.y - newPoint.y) * 2f / 3f + newPoint.y
                                )

                                val sDocPoint = CoordinateConverter.toPointFromPointF(c1Point)
                                val cDocPoint = CoordinateConverter.toPointFromPointF(c2Point)
                                val eDocPoint = CoordinateConverter.toPointFromPointF(newPoint)

                                val pc1Point = CoordinateConverter.convertViewPointToPdf(sDocPoint, pageInfo, viewBounds)
                                val pc2Point = CoordinateConverter.convertViewPointToPdf(cDocPoint, pageInfo, viewBounds)
                                val pc3Point = CoordinateConverter.convertViewPointToPdf(eDocPoint, pageInfo, viewBounds)

                                if (pc1Point != null && pc2Point != null && pc3Point != null) {
                                    pdfPath.bezierTo(pc1Point, pc2Point, pc3Point)
                                }

                                pathPoints[0] = newPoint
                                pathPoints[1] = pathPoints[2]
                            }
                        }

                        pdfPath.setBlendMode(this.blendMode)
                        pdfAnot.appendObject(pdfPath)
                        pdfAnot.removeObject(0)
                    }
                }

                pathPoints.clear()
            }

            pdfPoints.clear()

            // A solid LINE style is always applied here, scaled by strokeWidth.
            val lineType = LineStyle.LINE
            AnnotationDashStyles.applyDashStyle(lineType.value, strokeWidth, pdfAnot)

            // Every setter and appendObject call on pdfAnot comes before this close.
            pdfAnot.close()
        }

    }

    /**
     * Builds a round dot as a zero-length line at the point: round caps with stroke width
     * point.width draw it as a disc of that diameter, in the given colour and this item's blend
     * mode. It returns null when documentRef is null, when the point cannot be converted, or when
     * the document reference or path creation yields null. The point is converted from view space
     * here, but point.width is used unchanged.
     */
    fun createStrokePath(point: StrokePoint, pageInfo: PdfPageInfo, viewBounds: Rect, color: com.belvirix.androidpdfium.util.Color): PdfPathObject? {
        val documentRef = this.documentRef ?: return null

        val rectPoint = Point(point.x, point.y)

        val pdfPoint = TransformationHelper.convertViewPointToPDFPoint(rectPoint, pageInfo, viewBounds) ?: return null

        val path = documentRef.get()?.createPathObject(pdfPoint) ?: return null
        path.setStrokeColor(color)
        path.setStrokeWidth(point.width)
        path.setDrawMode(com.belvirix.androidpdfium.PdfFillModes.NONE, true)
        path.setLineCap(com.belvirix.androidpdfium.PdfLineCaps.ROUND)
        path.setLineJoin(com.belvirix.androidpdfium.PdfLineJoins.ROUND)
        // The line ends where it starts, which is what turns the round caps into a single disc.
        path.lineTo(pdfPoint)
        path.setBlendMode(this.blendMode)

        return path
    }
}
