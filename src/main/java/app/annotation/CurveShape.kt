/*
 * Turns a three-point curve drawn in view coordinates into a PDF ink annotation on the page. If
 * shape is set and annotationRef still resolves to a DrawingShape, draw updates that annotation
 * and stops. Otherwise it creates an INK annotation, converts each stroke point to PDF space for
 * the ink list, and sets rect, colour, width and the BelvirixType value. When there are exactly
 * three points it also appends a path object with one cubic bezier that passes through the middle
 * point. It then applies the dash style and closes the annotation.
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

/**
 * points are read as start (index 0), middle (index 1) and end (index 2); a missing middle or end
 * falls back to a default StrokePoint().
 */
class CurveShape(type: Int, lineStyle: Int, strokeWidth: Float, strokeColor: Int, fillColor: Int, points: List<StrokePoint>, shapeType: Int?, sides: Int, rotation: Double) : ShapeDrawing(type, lineStyle, strokeWidth, strokeColor, fillColor, points, shapeType, sides, rotation) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = documentRef ?: return
        val page = pageRef ?: return
        // An empty list returns here, which guarantees that points[0] exists for the control-point
        // maths below.
        if (points.size <= 0) return

        // When a shape model exists and annotationRef still yields a DrawingShape, that annotation
        // is updated in place and nothing new is created on the page.
        if (shape != null) {
            val existingShape = annotationRef?.get() as? DrawingShape
            if (existingShape != null) {
                ShapeDrawing.updateDrawingShape(shape!!, existingShape)
                return
            }
        }

        // Splits the packed ARGB int into 0–255 channels; for example, 0x80FF0000 gives r=255,
        // g=0, b=0, a=128.
        val r = Color.red(strokeColor)
        val g = Color.green(strokeColor)
        val b = Color.blue(strokeColor)
        val a = Color.alpha(strokeColor)

        val boundingRect = GeometryUtils.boundsOfPointList(points)
        // The negative inset grows each side by half the stroke width, so a 4-unit stroke widens
        // the box by 2 on every side and the stroke's outer edge stays inside the rect.
        val expandValue = -(strokeWidth / 2)
        boundingRect.inset(expandValue, expandValue)

        val pdfPage = page.get()
        pdfPage?.let {
            // Because let is inline, a null from createAnnot makes this return leave draw itself.
            val annotation = it.createAnnot(PdfAnnotationSubTypes.INK) ?: return

            // This local list shadows the points property, and this.points still refers to the
            // StrokePoint input. A point whose conversion returns null is left out of the ink
            // list.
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

            val linePoints = mutableListOf(PointF(), PointF(), PointF())
            // linePoints[0] holds the middle point, which becomes fp1, the position passed to
            // createPathObject.
            linePoints[0] = CoordinateConverter.toPointF(this.points.getOrNull(1) ?: StrokePoint())

            var rect = CoordinateConverter.convertViewRectToPdf(CoordinateConverter.rectFToRect(boundingRect), pageInfo, viewBound)
            rect?.also {
                annotation.setRect(it)
            }

            annotation.setNumberValue("BelvirixType", type)

            val fp1 = CoordinateConverter.toPointFromPointF(linePoints[0])
            annotation.setInkList(mutableListOf(points))
            annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(r, g, b, a))
            annotation.setLineWidth(strokeWidth)

            // Quadratic curve through the middle point, expressed as cubic bezier control points
            val midPoint = this.points.getOrNull(1) ?: StrokePoint()
            val endPoint = this.points.getOrNull(2) ?: StrokePoint()
            // cv1 and cv2 form the quadratic control point that puts the curve's t=0.5 point on
            // the middle point, using cv = 2*mid - (start+end)/2. Start (0,0), mid (5,5) and end
            // (10,0) give cv (5,10), and 0.25*start + 0.5*cv + 0.25*end = (5,5).
            val cv1 = 2f * midPoint.x - (endPoint.x + this.points[0].x) / 2f
            val cv2 = 2f * midPoint.y - (endPoint.y + this.points[0].y) / 2f

            // Quadratic-to-cubic degree elevation places each cubic control two thirds of the way
            // from its endpoint toward cv. In the example this gives c1 = (3.33, 6.67) and c2 =
            // (6.67, 6.67).
            val c1 = PointF(
                this.points[0].x + 2f * (cv1 - this.points[0].x) / 3f,
                this.points[0].y + 2f * (cv2 - this.points[0].y) / 3f
            )

            val c2 = PointF(
                endPoint.x + 2f * (cv1 - endPoint.x) / 3f,
                endPoint.y + 2f * (cv2 - endPoint.y) / 3f
            )

            // The control points reuse the first point's width; only x and y are used once they
            // are converted below.
            val strokePoint1 = StrokePoint(c1.x, c1.y, this.points[0].width)
            val strokePoint2 = StrokePoint(c2.x, c2.y, this.points[0].width)

            pageInfo?.also { pageInfo ->
                viewBound?.also { viewBound ->
                    val point = CoordinateConverter.convertViewPointToPdf(fp1, pageInfo, viewBound)

                    point?.also { stpoint ->
                        val destPathObject = documentRef.get()?.createPathObject(stpoint)
                        if (destPathObject != null) {
                            destPathObject.setStrokeColor(com.belvirix.androidpdfium.util.Color(r, g, b, a))
                            destPathObject.setStrokeWidth(strokeWidth)
                            destPathObject.setDrawMode(PdfFillModes.NONE, true)
                            destPathObject.setLineCap(PdfLineCaps.ROUND)
                            destPathObject.setLineJoin(PdfLineJoins.ROUND)
                            // With any count other than three, no moveTo or bezierTo is added
                            // here, and the path object is appended without segments from this
                            // block.
                            if (this.points.size == 3) {
                                val fp2 = CoordinateConverter.toPointFromPointF(CoordinateConverter.toPointF(this.points[0]))
                                val fp3 = CoordinateConverter.toPointFromPointF(CoordinateConverter.toPointF(strokePoint1))
                                val fp4 = CoordinateConverter.toPointFromPointF(CoordinateConverter.toPointF(strokePoint2))
                                val fp5 = CoordinateConverter.toPointFromPointF(CoordinateConverter.toPointF(this.points[2]))

                                val p0 = CoordinateConverter.convertViewPointToPdf(fp2, pageInfo, viewBound)
                                val p1 = CoordinateConverter.convertViewPointToPdf(fp3, pageInfo, viewBound)
                                val p2 = CoordinateConverter.convertViewPointToPdf(fp4, pageInfo, viewBound)
                                val p3 = CoordinateConverter.convertViewPointToPdf(fp5, pageInfo, viewBound)

                                // A segment call is skipped if its conversion returned null, and
                                // the bezier needs all three of p1, p2 and p3 to be non-null.
                                p0?.let { start ->
                                    destPathObject.moveTo(start)
                                }
                                p1?.let { control1 ->
                                    p2?.let { control2 ->
                                        p3?.let { end ->
                                            destPathObject.bezierTo(control1, control2, end)
                                        }
                                    }
                                }
                            }
                            destPathObject.setBlendMode(PdfBlendMode.NORMAL)
                            annotation.appendObject(destPathObject)

                            annotation.removeObject(0)
                            annotation.setIntValue("BelvirixShapeType", shapeType)
                        }
                    }
                }
            }

            points.clear()
            linePoints.clear()

            // This runs whether or not a path object was built, and close is the final call made
            // on the annotation.
            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annotation)
            annotation.close()
        }
    }
}
