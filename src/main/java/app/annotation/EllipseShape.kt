/*
 * Writes an ellipse drawn in view coordinates into a PDF CIRCLE annotation. If a shape model is
 * linked to an existing DrawingShape, draw updates that annotation and stops. Otherwise it creates
 * the annotation, gives it a rect from the points' bounds converted to PDF space, and sets the
 * stroke colour, width, blend mode, BelvirixType and ellipse shape type. A fill colour with
 * non-zero alpha also sets the interior colour and appends one fill path object. The dash style is
 * applied before the annotation is closed.
 */
package app.annotation

import android.graphics.Color
import annotation.DrawingShape
import app.control.AnnotationDashStyles
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class EllipseShape(type: Int, lineStyle: Int, strokeWidth: Float, strokeColor: Int, fillColor: Int, points: List<StrokePoint>, rotation: Double) :
    ShapeDrawing(type, lineStyle, strokeWidth, strokeColor, fillColor, points, rotation) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = documentRef ?: return
        val page = pageRef ?: return

        // If the linked annotation is still a DrawingShape, it is updated in place and no second
        // annotation is created.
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
        // Only fa decides below whether any fill is written, so a fully transparent fill skips
        // both the interior colour and the path object.
        val fr = Color.red(fillColor)
        val fg = Color.green(fillColor)
        val fb = Color.blue(fillColor)
        val fa = Color.alpha(fillColor)

        val boundingRect = GeometryUtils.boundsOfPointList(points)
        val expandValue = -(strokeWidth / 2)
        // The negative inset widens the bounds by half the stroke width on each side, so the
        // outline's outer edge stays inside the rect.
        boundingRect.inset(expandValue, expandValue)

        val pdfPage = page.get()
        pdfPage?.let {
            // Because let is inline, a null from createAnnot returns from draw entirely.
            val annotation = it.createAnnot(PdfAnnotationSubTypes.CIRCLE) ?: return
            // The rect starts in view coordinates and is replaced by the PDF-space result. If that
            // conversion returns null, rect becomes null and setRect is skipped.
            var rect: Rect? = Rect(boundingRect.left.toDouble(), boundingRect.top.toDouble(), boundingRect.right.toDouble(), boundingRect.bottom.toDouble())
            rect?.also { viewRect ->
                pageInfo?.also { pageInfo ->
                    viewBound?.also { viewBound ->
                        rect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
                    }
                }
            }
            rect?.also {
                annotation.setRect(it)
            }
            annotation.setNumberValue("BelvirixType", type)
            annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(r, g, b, a))
            annotation.setIntValue("BelvirixShapeType", ShapeType.ellipse.value)

            if (fa != 0) {
                annotation.setColor(PdfAnnotationColorTypes.InteriorColor, com.belvirix.androidpdfium.util.Color(fr, fg, fb, fa))
            }

            annotation.setLineWidth(strokeWidth)
            annotation.setBlendMode(PdfBlendMode.NORMAL)

            if (fa != 0) {
                // Only the first point that yields a path object is used for the fill
                for (point in this.points) {
                    val p = point.toPointF()
                    var pagePoint = Point(p.x, p.y)
                    val convertPoint = TransformationHelper.convertViewPointToPDFPoint(pagePoint, pageInfo, viewBound)
                    // A point whose conversion returns null is passed over, and the loop tries the
                    // next one.
                    if (convertPoint != null) {
                        val destPathObject = documentRef.get()?.createPathObject(convertPoint)
                        if (destPathObject != null) {
                            // This local fillColor shadows the property but carries the same fill
                            // channels.
                            val fillColor = com.belvirix.androidpdfium.util.Color(fr, fg, fb, fa)
                            destPathObject.setStrokeColor(com.belvirix.androidpdfium.util.Color(r, g, b, a))
                            destPathObject.setFillColor(fillColor)
                            // The path object uses the non-zero winding fill mode with the same
                            // stroke and fill colours as the annotation.
                            destPathObject.setDrawMode(PdfFillModes.WINDING, true)
                            annotation.appendObject(destPathObject)
                            break
                        }
                    }
                }
            }

            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annotation)
            annotation.close()
        }
    }
}
