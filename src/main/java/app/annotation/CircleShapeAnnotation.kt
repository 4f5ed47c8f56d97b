/*
 * Turns a shape item's points into a PDFium circle annotation whose box is the points' bounding
 * box widened by half the stroke. draw either renders a stored JDrawing onto a flatten canvas and
 * stops, or creates the annotation. It then converts the box from view to PDF coordinates and
 * writes type, stroke color, width, blend mode and dash style before closing the annotation.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import app.jdrawing.JDrawing
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class CircleShapeAnnotation(
    type: Int,
    style: Int,
    strokeWidth: Float,
    color: Int,
    points: MutableList<StrokePoint>,
    rotation: Double,
): ShapeItem(
    type = type,
    style = style,
    strokeWidth = strokeWidth,
    color = color,
    points = points,
    rotation = rotation,
) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        // Returns silently when no document or page reference is attached.
        documentRef ?: return
        val pageReference = pageRef ?: return

        // When flattening, the stored drawing is rendered onto the canvas instead of creating an annotation.
        flattenInfo?.let { flattenInfo ->
            (typedRef?.get() as? JDrawing)?.let { drawingInfo ->
                drawFlattened(
                    flattenInfo,
                    drawingInfo
                )
                return
            }
        }

        // Reached when not flattening, or when flattenInfo is set but typedRef holds no JDrawing.
        val strokeRed = Color.red(color)
        val strokeGreen = Color.green(color)
        val strokeBlue = Color.blue(color)
        val strokeAlpha = Color.alpha(color)
        val thickness = strokeWidth

        val bound = GeometryUtils.boundsOfPointList(points)
        // A negative inset pushes every edge outward by half the stroke, so the outer half of the
        // line stays inside the annotation rect. For example, width 6 grows a 100x50 box to
        // 106x56.
        bound.inset(-(thickness / 2.0f), -(thickness / 2.0f))

        pageReference.get()?.createAnnot(PdfAnnotationSubTypes.CIRCLE)?.let { annot ->
            val rect = Rect(bound.left, bound.top, bound.right, bound.bottom)
            TransformationHelper.convertViewRectToPDFRect(rect, pageInfo, viewBound)
                ?.let { pdfRect -> annot.setRect(pdfRect) }

            annot.setNumberValue("BelvirixType", type.toFloat())
            annot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(strokeRed, strokeGreen, strokeBlue, strokeAlpha)
            )

            annot.setLineWidth(thickness)
            annot.setBlendMode(blendMode)
            AnnotationDashStyles.applyDashStyle(style, strokeWidth, annot)

            annot.close()
        }
    }

}
