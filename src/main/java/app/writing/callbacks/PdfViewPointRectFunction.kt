/*
 * Builds a rectangle at point pt and reports it, tagged with the given key and page, to the view's
 * listener, but only while the view reports that audio is not playing.
 */
package app.writing.callbacks

import android.graphics.PointF
import android.graphics.RectF
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

class PdfViewPointRectFunction(val pt: PointF, val pdfView: AnnotationPDFView, val pageIndex: Int) : Function2<String, Float, Unit> {
    override fun invoke(key: String, value: Float) {
        val rawLeft = pt.x
        val clampedMaxRight = if (Float.MAX_VALUE > rawLeft) rawLeft else Float.MAX_VALUE
        val left = if (Float.MIN_VALUE < rawLeft) rawLeft else Float.MIN_VALUE

        val rawTop = pt.y
        val clampedMaxBottom = if (Float.MAX_VALUE > rawTop) rawTop else Float.MAX_VALUE
        val top = if (Float.MIN_VALUE < rawTop) rawTop else Float.MIN_VALUE

        // For a point with positive finite coordinates, every bound equals the point. For example,
        // pt (120, 40) gives RectF(120, 40, 120, 40).
        val rect = RectF(clampedMaxRight, clampedMaxBottom, left, top)

        if (pdfView.audioPlaying == false) {
            pdfView.pdfViewListener?.onSelectionRectMasked(rect, key, pageIndex )
        }
    }
}
