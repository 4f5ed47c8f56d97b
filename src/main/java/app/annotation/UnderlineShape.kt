/*
 * Turns a marked text line into an underline annotation, or paints the linked ink annotation as a
 * highlight onto the flattening canvas. The underline is made of one quadrilateral per two-point
 * stroke. Its geometry comes from LineShape: frame gives the annotation rect, the first stroke's
 * width gives the quad height, and each stroke's two end points give the quad's horizontal span.
 * The text and width are also stored under custom keys on the annotation.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import app.control.AnnotationDashStyles
import app.control.ViewMetrics
import app.drawing2.Stroke
import annotation.InkAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.QuadPoints
import com.belvirix.androidpdfium.util.Rect
import draw.HighlightDrawer

class UnderlineShape(
    shapeType: Int,
    color: Int,
    markerFrame: RectF,
    frame: RectF,
    paths: MutableList<Stroke>,
    text: String,
    scale: Double,
) : LineShape(shapeType, color, markerFrame, frame, paths, text, scale) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        if (documentRef == null) return
        val pgRef = pageRef ?: return

        // Flattening only applies when the referenced object is an InkAnnotation. Otherwise the
        // annotation is written as usual.
        if (flattenInfo != null) {
            val obj = shapeRef?.get()
            val inkAnnot = if (obj is InkAnnotation) obj else null
            if (inkAnnot != null) {
                val flatInfo = flattenInfo!!
                val bIsHighlighter = inkAnnot.isHighlighter2()
                val canvas = flatInfo.canvas
                val mediaBox = flatInfo.mediaBox

                if (bIsHighlighter) {
                    val pt = Paint()
                    // Gray highlights are painted over the canvas. Colored ones use DARKEN, which
                    // keeps the darker of the two colors per channel, so dark text under the mark
                    // stays dark.
                    if (ViewMetrics.isGray(inkAnnot.strokeColor)) {
                        pt.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OVER))
                    } else {
                        pt.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DARKEN))
                    }

                    // Both drawers take the media box width, along with a fixed zero rotation or a
                    // zero angle.
                    HighlightDrawer.drawHighlightRotated(
                        inkAnnot,
                        canvas,
                        mediaBox.width().toFloat(),
                        pt,
                        PdfRotation.ROTATION_0
                    )
                } else {
                    HighlightDrawer.drawHighlightAtAngle(
                        inkAnnot,
                        canvas,
                        mediaBox.width().toFloat(),
                        0.0f
                    )
                }
                return
            }
        }

        // The plain color field is used here, not a stroke color.
        val csV = color
        val red = Color.red(csV)
        val green = Color.green(csV)
        val blue = Color.blue(csV)
        val alpha = Color.alpha(csV)

        val newAnnot = pgRef.get()?.createAnnot(
            PdfAnnotationSubTypes.UNDERLINE
        )
        if (newAnnot != null) {
            val f = frame
            Rect(
                f.left, f.top,
                f.right, f.bottom
            ).toPDFRect(pageInfo, viewBound)?.let { newAnnot.setRect(it) }

            // With no strokes, the recorded width stays 0 and no quads are added.
            var lineWidthValue = 0.0f
            val pTh = paths
            val curStroke = pTh.firstOrNull()
            if (curStroke != null) {
                lineWidthValue = curStroke.width.toFloat()
            }
            newAnnot.setStringValue("BelvirixText", text)
            newAnnot.setNumberValue("BelvirixLineWidth", lineWidthValue)
            newAnnot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(red, green, blue, alpha)
            )

            // Each quad extends half the width on both sides of the stroke. For example, width 6
            // and a stroke from (10,100) to (90,100) give corners at y 103 and y 97 before
            // conversion.
            val halfOffset = lineWidthValue / 2.0f

            pTh.forEach { st: Stroke ->
                val ptCs = st.points
                // Only strokes with exactly two points become quads, and all other strokes are
                // ignored.
                if (ptCs.size != 2) return@forEach

                val cs1PointBg = ptCs[0]
                val cs2PointEd = ptCs[1]

                val ptLeftTopPDF = Point(
                    cs1PointBg.x,
                    cs1PointBg.y + halfOffset
                ).toPDFPoint(pageInfo, viewBound)
                val ptRightTopPDF = Point(
                    cs2PointEd.x,
                    cs2PointEd.y + halfOffset
                ).toPDFPoint(pageInfo, viewBound)
                val ptLeftBotPDF = Point(
                    cs1PointBg.x,
                    cs1PointBg.y - halfOffset
                ).toPDFPoint(pageInfo, viewBound)
                val ptRightBotPDF = Point(
                    cs2PointEd.x,
                    cs2PointEd.y - halfOffset
                ).toPDFPoint(pageInfo, viewBound)

                // A quad is added only if all four of its corners map into page space.
                if (ptLeftTopPDF != null &&
                    ptRightTopPDF != null &&
                    ptLeftBotPDF != null &&
                    ptRightBotPDF != null
                ) {

                    newAnnot.appendAttachmentPoints(
                        QuadPoints(
                            ptLeftTopPDF.x,
                            ptLeftTopPDF.y,
                            ptRightTopPDF.x,
                            ptRightTopPDF.y,
                            ptLeftBotPDF.x,
                            ptLeftBotPDF.y,
                            ptRightBotPDF.x,
                            ptRightBotPDF.y
                        )
                    )
                }
            }

            // Apply dash style
            AnnotationDashStyles.applyDashStyle(shapeType, lineWidthValue, newAnnot)

            // The dash style applied just above is chosen by shapeType and sized by the same width
            // as the quads.
            newAnnot.close()
        }
    }
}
