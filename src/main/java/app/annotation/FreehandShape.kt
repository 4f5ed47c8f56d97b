/*
 * Turns a freehand stroke in view coordinates into a PDF ink annotation. If a shape model is
 * linked to an existing DrawingShape, draw updates that annotation and stops. Otherwise it creates
 * an INK annotation, fills its ink list with every stroke point converted to PDF space, and sets
 * rect, colour, width and BelvirixType. It then builds one smoothed path object: two points give a
 * straight line, and longer strokes are joined midpoint to midpoint with cubic beziers, with
 * straight segments at sharp turns. The path object is appended, the dash style applied and the
 * annotation closed.
 */
package app.annotation

import android.graphics.Color
import android.graphics.PointF
import annotation.DrawingShape
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointF as BelvirixPointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class FreehandShape(type: Int, lineStyle: Int, strokeWidth: Float, strokeColor: Int, fillColor: Int, points: List<StrokePoint>, rotation: Double) : ShapeDrawing(type, lineStyle, strokeWidth, strokeColor, fillColor, points, rotation) {
    // Cosines of 130 and 180 degrees; turns in this range are drawn as straight segments
    val cosCornerThreshold = Math.cos(2.2689280275926285)
    /**
     * cos(PI) is -1, so the range tested in the loop is [-1, about -0.643], which covers a change
     * of direction of 130 degrees or more.
     */
    val cosFlatThreshold = Math.cos(Math.PI)

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = documentRef ?: return
        // Without a document or page reference, nothing is drawn.
        val page = pageRef ?: return
        // A list with fewer than two points returns here, before either removeAt below can run.
        if (points.size < 2) return

        // A linked DrawingShape is updated in place, and draw returns before any new annotation is
        // made.
        if (shape != null) {
            val existingShape = annotationRef?.get() as? DrawingShape
            if (existingShape != null) {
                ShapeDrawing.updateDrawingShape(shape!!, existingShape)
                return
            }
        }

        val r = Color.red(strokeColor)
        val g = Color.green(strokeColor)
        val b = Color.blue(strokeColor)
        val a = Color.alpha(strokeColor)

        val boundingRect = GeometryUtils.boundsOfPointList(points)
        // The negative inset grows the bounds by half the stroke width per side, so the stroke's
        // outer edge stays inside the annotation rect.
        val expandValue = -(strokeWidth / 2)
        boundingRect.inset(expandValue, expandValue)

        val pdfPage = page.get()
        pdfPage?.let {
            // Because let is inline, a null from createAnnot returns from draw entirely.
            val annotation = it.createAnnot(PdfAnnotationSubTypes.INK) ?: return

            // This local list shadows the points property; points whose conversion returns null
            // are left out of the ink list.
            val points = mutableListOf<BelvirixPointF>()
            for (point in this.points) {
                var pagePoint = Point(point.x, point.y)
                pagePoint?.also { pagePoint ->
                    pageInfo?.also { pageInfo ->
                        viewBound?.also { viewBound ->
                            val convertPoint = TransformationHelper.convertViewPointToPDFPoint(pagePoint, pageInfo, viewBound)
                            convertPoint?.also {
                                val pdfPoint = BelvirixPointF(it.x, it.y)
                                points.add(pdfPoint)
                            }
                        }
                    }
                }
            }

            // linePoints is a sliding window: [0] is where the current segment starts, [1] is the
            // previous input point used as control, and [2] is the newest point.
            val linePoints = mutableListOf(PointF(), PointF(), PointF())
            // The first two input points are taken off a copy of this.points, so the loop below
            // sees only the third point onwards and the shape's stored points stay whole.
            val strokePoints = this.points.toMutableList()
            linePoints[0] = CoordinateConverter.toPointF(strokePoints.removeAt(0))
            linePoints[1] = CoordinateConverter.toPointF(strokePoints.removeAt(0))

            var rect = CoordinateConverter.convertViewRectToPdf(CoordinateConverter.rectFToRect(boundingRect), pageInfo, viewBound)
            rect?.also {
                annotation.setRect(it)
            }

            annotation.setNumberValue("BelvirixType", type)

            // fp1 is the first input point, so the path object starts exactly where the stroke
            // starts.
            val fp1 = CoordinateConverter.toPointFromPointF(linePoints[0])
            annotation.setInkList(mutableListOf(points))
            annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(r, g, b, a))
            annotation.setLineWidth(strokeWidth)

            pageInfo?.also { pageInfo ->
                viewBound?.also { viewBound ->
                    val firstPoint = CoordinateConverter.convertViewPointToPdf(fp1, pageInfo, viewBound)
                    firstPoint?.also {
                        val destPathObject = documentRef.get()?.createPathObject(it)
                        if (destPathObject != null) {
                            destPathObject.setStrokeColor(com.belvirix.androidpdfium.util.Color(r, g, b, a))
                            destPathObject.setStrokeWidth(strokeWidth)
                            destPathObject.setDrawMode(PdfFillModes.NONE, true)
                            destPathObject.setLineCap(PdfLineCaps.ROUND)
                            destPathObject.setLineJoin(PdfLineJoins.ROUND)

                            // With exactly two input points, the path is a single straight line to
                            // the second point.
                            if (strokePoints.size == 0) {
                                val point = CoordinateConverter.convertViewPointToPdf(CoordinateConverter.toPointFromPointF(linePoints[1]), pageInfo, viewBound)
                                point?.also { p ->
                                    destPathObject.lineTo(p)
                                }
                            } else if (strokePoints.size >= 1) {
                                // Each new point P closes a segment from linePoints[0] to the
                                // midpoint of linePoints[1] and P, with linePoints[1] as the
                                // quadratic control. cv1 and cv2 place that control in cubic form,
                                // two thirds of the way from each end. For points (0,0), (10,0)
                                // and (20,10), mid is (15,5), cv1 is (6.67,0) and cv2 is
                                // (11.67,1.67).
                                for (point in strokePoints) {
                                    linePoints[2] = PointF(point.x, point.y)
                                    val midPoint = PointF((linePoints[1].x + linePoints[2].x) / 2, (linePoints[1].y + linePoints[2].y) / 2)
                                    val cv1 = PointF(
                                        linePoints[0].x + 2f * (linePoints[1].x - linePoints[0].x) / 3f,
                                        linePoints[0].y + 2f * (linePoints[1].y - linePoints[0].y) / 3f
                                    )
                                    val cv2 = PointF(
                                        midPoint.x + 2f * (linePoints[1].x - midPoint.x) / 3f,
                                        midPoint.y + 2f * (linePoints[1].y - midPoint.y) / 3f
                                    )

                                    val p1 = CoordinateConverter.toPointFromPointF(cv1)
                                    val p2 = CoordinateConverter.toPointFromPointF(cv2)
                                    val p3 = CoordinateConverter.toPointFromPointF(midPoint)

                                    val cp1 = CoordinateConverter.convertViewPointToPdf(p1, pageInfo, viewBound)
                                    val cp2 = CoordinateConverter.convertViewPointToPdf(p2, pageInfo, viewBound)
                                    val point = CoordinateConverter.convertViewPointToPdf(p3, pageInfo, viewBound)

                                    // v1 runs into the control point and v2 runs out of it, so
                                    // their normalised dot product is the cosine of the turn. In
                                    // the example, v1=(10,0) and v2=(5,5) give 0.707, which is
                                    // outside the range, so a bezier is drawn.
                                    val v1 = PointF(linePoints[1].x - linePoints[0].x, linePoints[1].y - linePoints[0].y)
                                    val v2 = PointF(midPoint.x - linePoints[1].x, midPoint.y - linePoints[1].y)
                                    val cosTheta = GeometryUtils.dotProduct(GeometryUtils.normalizeVector(v1), GeometryUtils.normalizeVector(v2)).toDouble()

                                    // A near-reversal such as v1=(1,0) and v2=(-1,0.1) gives about
                                    // -0.995, which is inside the range. The curve is then
                                    // replaced by two straight segments, one to cp1 and one to the
                                    // midpoint.
                                    if (cosTheta in cosFlatThreshold..cosCornerThreshold) {
                                        cp1?.also {
                                            destPathObject.lineTo(it)
                                        }
                                        point?.also {
                                            destPathObject.lineTo(it)
                                        }
                                    } else {
                                        // The bezier is dropped if any of its three conversions
                                        // returned null, but the window still advances.
                                        cp1?.also { c1 ->
                                            cp2?.also { c2 ->
                                                point?.also { p ->
                                                    destPathObject.bezierTo(c1, c2, p)
                                                }
                                            }
                                        }
                                    }
                                    // Advancing the window makes the next segment start at this
                                    // midpoint, so consecutive segments join. As a result, the
                                    // path ends at the midpoint of the last two points, not at the
                                    // last point itself.
                                    linePoints[0] = midPoint
                                    linePoints[1] = linePoints[2]
                                }
                            }

                            destPathObject.setBlendMode(PdfBlendMode.NORMAL)
                            annotation.appendObject(destPathObject)
                            annotation.removeObject(0)
                        }
                    }
                }
            }

            // Only the local lists are cleared, and the stored this.points list is left unchanged.
            points.clear()
            linePoints.clear()

            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annotation)
            annotation.close()
        }
    }
}
