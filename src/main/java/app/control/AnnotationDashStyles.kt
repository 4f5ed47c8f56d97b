/*
 * Maps a line style value to dash settings in two forms: PDF annotation border properties for
 * saved annotations, and a DashPathEffect plus stroke cap for on-screen Paint drawing. Dash and
 * gap lengths scale with stroke width, and shape-like subtypes get different patterns from ink and
 * circle annotations.
 */
package app.control

import android.graphics.DashPathEffect
import android.graphics.Paint
import app.drawing.model.LineStyle
import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationBorderStyle
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins

object AnnotationDashStyles {
    /**
     * Styles other than DASH and DOT leave the annotation untouched. For a subtype outside the
     * listed ones the border is already set to DASHED, but the method returns before the dash
     * array and style key are written.
     */
    fun applyDashStyle(dashStyle: Int, width: Float, pdfAnno: PdfAnnotation) {
        if (dashStyle == LineStyle.DASH.value) {
            pdfAnno.setBorderStyle(PdfAnnotationBorderStyle.DASHED)
            // 図形・線とインク・円で破線パターンを分ける
            when (pdfAnno.getSubtype()) {
                PdfAnnotationSubTypes.POLYGON, PdfAnnotationSubTypes.POLYLINE,
                PdfAnnotationSubTypes.LINE, PdfAnnotationSubTypes.SQUARE -> {
                    // Width 4 gives dash 7, gap 11; toInt truncates, so thin strokes can round to
                    // zero.
                    pdfAnno.setDashArray(
                        intArrayOf(
                            (width * 1.8f).toInt(),
                            (width * 2.8f).toInt()
                        )
                    )
                }

                PdfAnnotationSubTypes.INK, PdfAnnotationSubTypes.CIRCLE -> {
                    // Width 4 gives dash 11 (11.76 truncated), gap 7.
                    pdfAnno.setDashArray(
                        intArrayOf(
                            (2.8f * width * 1.05f).toInt(),
                            (width * 1.8f).toInt()
                        )
                    )
                }

                else -> return
            }

            pdfAnno.setIntValue("belvirix_dashtype", dashStyle)
        } else if (dashStyle == LineStyle.DOT.value) {
            pdfAnno.setBorderStyle(PdfAnnotationBorderStyle.DASHED)
            // 図形・線とインク・円で点線パターンを分ける
            when (pdfAnno.getSubtype()) {
                PdfAnnotationSubTypes.POLYGON, PdfAnnotationSubTypes.POLYLINE,
                PdfAnnotationSubTypes.LINE, PdfAnnotationSubTypes.SQUARE -> {
                    // A zero-length dash with the round cap set below draws a dot; width 4 spaces
                    // the dots 6 apart.
                    pdfAnno.setDashArray(intArrayOf(0, (width * 1.5f).toInt()))
                }

                PdfAnnotationSubTypes.INK, PdfAnnotationSubTypes.CIRCLE -> {
                    pdfAnno.setDashArray(intArrayOf(width.toInt(), (width * 0.8f).toInt()))
                }

                else -> return
            }

            pdfAnno.setIntValue("belvirix_dashtype", dashStyle)
            pdfAnno.setLineCap(PdfLineCaps.ROUND)
            pdfAnno.setLineJoin(PdfLineJoins.ROUND)
        }
    }

    fun dashEffect(dashStyle: Int, brushSize: Float): DashPathEffect? {
        var dashPathEffect: DashPathEffect? = null
        if (dashStyle == LineStyle.DASH.value) {
            dashPathEffect = DashPathEffect(
                floatArrayOf(1.8f * brushSize, brushSize * 2.8f),
                0f
            )
        } else if (dashStyle == LineStyle.DOT.value) {
            dashPathEffect = DashPathEffect(floatArrayOf(0f, brushSize * 1.5f), 0f)
        } else if (dashStyle == LineStyle.LINE.value) {
            null
        }

        return dashPathEffect
    }

    /**
     * Only DASH gets square ends; every other style gets round ones, which turn zero-length dashes
     * into dots.
     */
    fun dashCap(dashStyle: Int): Paint.Cap {
        return if (dashStyle == LineStyle.DASH.value) {
            Paint.Cap.SQUARE
        } else {
            Paint.Cap.ROUND
        }
    }
}
