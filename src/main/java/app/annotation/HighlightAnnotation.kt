/*
 * Writes a highlight for one page by one of two paths through draw. When the shared drawingInfo is
 * set and annotationRef resolves to a stroke annotation, HighlightDrawer paints the highlight
 * straight onto that canvas with the page's saved rotation applied. Otherwise a PDF highlight
 * annotation is created on the page. It gets the view frame converted to PDF space, the text, the
 * color, and one quad of attachment points for each two-point stroke. Both documentRef and pageRef
 * must be set, or nothing is drawn.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.QuadPoints
import com.belvirix.androidpdfium.util.Rect
import app.control.ViewMetrics
import draw.HighlightDrawer
import app.drawing2.Stroke
import annotation.InkAnnotation as StrokeAnnotation

/**
 * Every constructor value goes unchanged to LineShape; lineAngle later decides which axis each
 * stroke's quad is widened along.
 */
class HighlightAnnotation (
    shapeType: Int,
    color: Int,
    markerFrame: RectF,
    frame: RectF,
    paths: MutableList<Stroke>,
    text: String,
    lineAngle: Double
) : LineShape(
    shapeType,
    color,
    markerFrame,
    frame,
    paths,
    text,
    lineAngle)
{
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        if (documentRef == null) return
        val pgRef = pageRef ?: return

        // If drawingInfo is set but annotationRef does not resolve to a stroke annotation, control
        // falls through and a PDF annotation is created instead.
        drawingInfo?.let {
            val annot = this.annotationRef?.get() as? StrokeAnnotation
            if (annot != null) {
                if (annot.isHighlighter2()) {
                    val canvas = it.canvas
                    val mediaBox = it.mediaBox
                    val paint = Paint()
                    // Gray strokes are composited normally. Other colors use DARKEN, which keeps
                    // the darker of stroke and page in each channel, so dark page content stays
                    // visible under the color.
                    if (ViewMetrics.isGray(annot.strokeColor)) {
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
                    } else {
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                    }
                    paint.color = annot.strokeColor
                    HighlightDrawer.drawHighlightRotated(annot, canvas, mediaBox.width().toFloat(), paint, pageInfo.savedRotation)
                } else {
                    val canvas = it.canvas
                    // Only the three quarter-turn rotations map to an angle; any other
                    // savedRotation value draws at 0 degrees.
                    val degree = when (pageInfo.savedRotation) {
                        PdfRotation.ROTATION_90 -> 90.0f
                        PdfRotation.ROTATION_180 -> 180.0f
                        PdfRotation.ROTATION_270 -> 270.0f
                        else -> 0.0f
                    }
                    val mediaBox = it.mediaBox
                    HighlightDrawer.drawHighlightAtAngle(annot, canvas, mediaBox.width().toFloat(), degree)
                }
                // Returning here keeps the painted highlight from also being written as a PDF
                // annotation.
                return
            }
        }
        val pg = pgRef.get() ?: return
        val annotation = pg.createAnnot(PdfAnnotationSubTypes.HIGHLIGHT) ?: return

        // If the view rect cannot be converted, no rect is set from it, but the text, color and
        // quads are still written.
        val convertRect = TransformationHelper.convertViewRectToPDFRect(
            Rect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom), pageInfo, viewBound)
        if (convertRect != null) {
            annotation.setRect(convertRect)
        }
        annotation.setStringValue("BelvirixText", text)
        annotation.setColor(
            PdfAnnotationColorTypes.Color,
            com.belvirix.androidpdfium.util.Color(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color))
        )
        // Only strokes with exactly two points produce a quad; strokes with more or fewer points
        // add nothing.
        for (path in this.paths) {
            val points = path.points
            val halfWidth = path.width / 2.0
            if (points.size == 2) {
                val srcPoint = points[0]
                val dstPoint = points[1]

                val p1: Point?
                val p2: Point?
                val p3: Point?
                val p4: Point?
                if (lineAngle == 0.0 || lineAngle == 180.0) {
                    val ov1 = Point(srcPoint.x, srcPoint.y + halfWidth.toFloat())
                    p1 = ov1.convertViewPointToPdf(pageInfo, viewBound)
                    val ov2 = Point(dstPoint.x, dstPoint.y + halfWidth.toFloat())
                    p2 = ov2.convertViewPointToPdf(pageInfo, viewBound)

                    val ov3 = Point(srcPoint.x, srcPoint.y - halfWidth.toFloat())
                    p3 = ov3.convertViewPointToPdf(pageInfo, viewBound)
                    val ov4 = Point(dstPoint.x, dstPoint.y - halfWidth.toFloat())
                    p4 = ov4.convertViewPointToPdf(pageInfo, viewBound)
                } else {
                    val ov1 = Point(srcPoint.x + halfWidth.toFloat(), srcPoint.y)
                    p1 = ov1.convertViewPointToPdf(pageInfo, viewBound)
                    val ov2 = Point(dstPoint.x + halfWidth.toFloat(), dstPoint.y)
                    p2 = ov2.convertViewPointToPdf(pageInfo, viewBound)

                    val ov3 = Point(srcPoint.x - halfWidth.toFloat(), srcPoint.y)
                    p3 = ov3.convertViewPointToPdf(pageInfo, viewBound)
                    val ov4 = Point(dstPoint.x - halfWidth.toFloat(), dstPoint.y)
                    p4 = ov4.convertViewPointToPdf(pageInfo, viewBound)
                }

                // A stroke with any corner that fails to convert is skipped whole, so a partial
                // quad is never appended.
                if (p1 == null)
                    continue
                if (p2 == null)
                    continue
                if (p3 == null)
                    continue
                if (p4 == null)
                    continue
                annotation.appendAttachmentPoints(QuadPoints(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y))
            }
        }
        // The annotation is closed once the quads of all strokes have been appended.
        annotation.close()
    }
}
