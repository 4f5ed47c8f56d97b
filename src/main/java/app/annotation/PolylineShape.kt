/*
 * Writes a multi-segment line into a PDF page as a polyline annotation, or hands it to
 * drawFlattened when a flattening target is set. The vertices are the stored points mapped into
 * page space. Unlike the ink variant, no separate path object is built. The annotation's own line
 * width, round caps, round joins and vertex list describe the line.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint
import annotation.DrawingShape
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class PolylineShape(
    type: Int,
    lineStyle: Int,
    strokeWidth: Float,
    color: Int,
    fillColor: Int,
    points: List<StrokePoint>,
    scale: Double,
) : ShapeDrawing(type, lineStyle, strokeWidth, color, fillColor, points, scale) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        // The document reference is only checked for presence, and all writing goes through the
        // page.
        if (documentRef == null) return
        val pgRef = pageRef ?: return

        if (flattenInfo != null) {
            val obj = shapeRef?.get()
            val drawingShape = if (obj is DrawingShape) obj else null
            if (drawingShape != null) {
                drawFlattened(flattenInfo!!, drawingShape)
                return
            }
        }

        val csV = strokeColor
        val red = Color.red(csV)
        val green = Color.green(csV)
        val blue = Color.blue(csV)
        val alpha = Color.alpha(csV)
        val sW = strokeWidth

        // Bounds are taken in view space and widened by half the stroke width before conversion.
        // For example, width 2 grows each side by 1.
        val boundCs = GeometryUtils.boundsOfPointList(points)
        val inset = -sW / 2.0f
        boundCs.inset(inset, inset)

        val newAnnot = pgRef.get()?.createAnnot(PdfAnnotationSubTypes.POLYLINE)
        if (newAnnot != null) {
            boundCs.toRect().toPDFRect(pageInfo, viewBound)?.let { newAnnot.setRect(it) }
            newAnnot.setNumberValue("BelvirixType", type.toFloat())
            newAnnot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(red, green, blue, alpha)
            )
            newAnnot.setLineWidth(sW)
            newAnnot.setLineJoin(PdfLineJoins.ROUND)
            newAnnot.setLineCap(PdfLineCaps.ROUND)
            newAnnot.setIntValue("BelvirixShapeType", ShapeType.polyline.value)

            val annotPts = mutableListOf<PointF>()

            // A point that fails conversion is skipped, so its neighbours become adjacent
            // vertices.
            points.forEach { pt: StrokePoint ->
                val ptObj = Point(pt.x, pt.y).toPDFPoint(pageInfo, viewBound) ?: return@forEach
                annotPts.add(PointF(
                    ptObj.x,
                    ptObj.y
                ))
            }
            // toList passes a copy of the collected vertices.
            newAnnot.setVertices(annotPts.toList())
            newAnnot.setBlendMode(PdfBlendMode.NORMAL)

            // Apply dash style
            AnnotationDashStyles.applyDashStyle(lineStyle, sW, newAnnot)

            // Every setting above must come before close.
            newAnnot.close()
        }
    }
}
