/*
 * Writes a multi-segment shape into a PDF page as a polyline annotation, or flattens it onto the
 * page canvas when a Shape model object is attached. Otherwise each point is mapped into page
 * space and passed as a vertex. The rectangle is set to the points' bounds grown by half the
 * stroke width. Round joins and caps give rounded bends and ends.
 */
package app.annotation

import android.graphics.Color
import annotation.Shape
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class PolylineAnnotation(type: Int, style: Int, strokeWidth: Float, color: Int, points: MutableList<StrokePoint>, rotation: Double): ShapeItem(type, style, strokeWidth, color, points, rotation) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        documentRef ?: return
        val pageRef2 = pageRef ?: return

        info?.let { pageUnit ->
            (annotationRef?.get() as? Shape)?.let {
                drawFlattened(pageUnit, it)
                return
            }
        }

        // color
        val colorR = Color.red(color)
        val colorG = Color.green(color)
        val colorB = Color.blue(color)
        val colorA = Color.alpha(color)

        // width
        val width = strokeWidth

        // calc path rect
        val geo = GeometryUtils.boundsOfPointList(points)
        // Negative half the width grows each side, so width 6 widens the bounds by 3 per side to
        // hold the stroke.
        val insetBy = (-width) / 2.0f
        geo.inset(insetBy, insetBy)

        val pdfPage = pageRef2.get() as? PdfPage ?: return
        val pdfAnnot = pdfPage.createAnnot(PdfAnnotationSubTypes.POLYLINE) ?: return

        val pdfRect2 = CoordinateConverter.convertViewRectToPdf(CoordinateConverter.rectFToRect(geo), pageInfo, viewBound)
        pdfRect2?.let { rect ->
            pdfAnnot.setRect(rect)
        }
        pdfAnnot.setNumberValue("BelvirixType", type.toFloat())
        pdfAnnot.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(colorR, colorG, colorB, colorA))
        pdfAnnot.setLineWidth(width)
        pdfAnnot.setLineJoin(PdfLineJoins.ROUND)
        pdfAnnot.setLineCap(PdfLineCaps.ROUND)

        val ff = ArrayList<PointF>()
        for (p in this.points) {
            val pt = CoordinateConverter.toPoint(p)

            // Points that fail to map are skipped, not replaced. The vertex list can therefore be
            // shorter than points, and the surviving neighbours are joined directly.
            val dst = CoordinateConverter.convertViewPointToPdf(pt, pageInfo, viewBound) ?: continue
            ff.add(PointF(
                dst.x,
                dst.y,
            ))

        }

        // The vertices are passed as a copy, kept in the original stroke order.
        pdfAnnot.setVertices(ff.toList())
        pdfAnnot.setBlendMode(blendMode)
        AnnotationDashStyles.applyDashStyle(style, width, pdfAnnot)
        pdfAnnot.close()
    }
}
