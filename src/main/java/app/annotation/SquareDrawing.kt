/*
 * Writes a rectangle as a SQUARE annotation on a PDF page, or paints it onto a flattening canvas
 * when flattenInfo and a live Shape are both present. The annotation's rect is the bounding box of
 * the points, grown by half the stroke width and converted to PDF coordinates. Color, width, round
 * joins, blend mode and dash style are set directly on the annotation, with no ink list or path
 * object, before it is closed.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import annotation.Shape
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class SquareDrawing(type: Int, style: Int, width: Float, color: Int, points: MutableList<StrokePoint>, timestamp: Double) :
    ShapeItem(type, style, width, color, points, timestamp) {
    override fun draw(
        pageInfo: PdfPageInfo,
        viewBound: Rect
    ) {

        // Without a page no annotation can be created, so draw returns early.
        if (documentRef == null || pageRef == null) {
            return
        }
        // If shapeRef no longer yields a Shape, the rectangle is written as an annotation instead.
        if (flattenInfo != null) {
            val shape = shapeRef?.get() as? Shape
            if (shape != null) {
                ShapeItem.drawFlattened(flattenInfo!!, shape)
                return
            }
        }

        val color = this.color
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)

        val width = this.strokeWidth
        val bounds = GeometryUtils.boundsOfPointList(points)
        // For points spanning x 10 to 50 with width 4, the view rect runs from x 8 to 52 before
        // conversion.
        val inset = -(width / 2.0f)
        bounds.inset(inset, inset)

        val page = pageRef?.get()
        if (page != null) {
            val annotation = page.createAnnot(PdfAnnotationSubTypes.SQUARE)
            if (annotation != null)  {

                val viewRect = com.belvirix.androidpdfium.util.Rect(bounds.left, bounds.top, bounds.right, bounds.bottom)
                // If conversion returns null, setRect is skipped.
                val pdfRect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
                if (pdfRect != null) {
                    annotation.setRect(pdfRect)
                }

                annotation.setNumberValue("BelvirixType", type)

                annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                annotation.setLineWidth(width)

                annotation.setLineJoin(PdfLineJoins.ROUND)
                // Unlike the ink and arrow drawings, the blend mode is set on the annotation
                // itself.
                annotation.setBlendMode(blendMode)

                // The dash pattern is taken from style and width.
                AnnotationDashStyles.applyDashStyle(style, width, annotation)

                annotation.close()
            }
        }
    }
}
