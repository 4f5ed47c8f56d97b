/*
 * Pastes a text box onto a PDF page at a screen point. The box is measured against the page's
 * original size, scaled down by the given factor and centred on the paste point, with its origin
 * clamped at the top-left. A new box is added and selected; otherwise it is added with the final
 * argument true and not selected.
 */
package app.writing.callbacks

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.SizeF
import app.annotation.selection.AnnotationSelectionView
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView
import annotation.TextBox
import app.control.ViewMetrics
import draw.TextDrawer

class PdfViewPasteTextRunnable(val pageScreenRect: RectF, val pdfView: AnnotationPDFView, val pageOrgSize: SizeF, val pageIndex: Int, val scale: Float, val ptPaste: PointF, val isNew: Boolean) : Runnable {
    override fun run() {
        val pageIndex = pageIndex
        val pdfView = pdfView

        val pageScreenRect = pageScreenRect
        val pageOrgSize = pageOrgSize
        val ptPaste = ptPaste

        // 텍스트를 붙여넣는다.
        val newTextBox: TextBox? = pdfView.editingTextBox.pickTextBox(SizeF(pageScreenRect.width(), pageScreenRect.height()), pageScreenRect.width(), pdfView.zoom)?.first

        // Nothing happens when no text box can be picked.
        if(newTextBox != null) {
            // The horizontal inset is the page's screen width times the touch-slop ratio, divided
            // by zoom. For example, a 20 px product at zoom 2 gives an inset of 10 on both the
            // left and the right.
            val textBoxWidth = (pageScreenRect.width() * ViewMetrics.touchSlopRatio).toInt()
            val InsetScreenSize = Rect((textBoxWidth / pdfView.zoom).toInt(), 0, (textBoxWidth / pdfView.zoom).toInt(), 0)
            val maxSize = TextDrawer.measureTextBox(newTextBox, Size(pageOrgSize.width, pageOrgSize.height), InsetScreenSize, pdfView.getPageRotation(pageIndex))
            // The height is capped at 60% of the page's original height, while the width is kept
            // as measured.
            val realTextBoxPageSize = SizeF(maxSize.width, minOf( maxSize.height, pageOrgSize.height * 0.6f) )
            // A NaN, infinite, zero or negative dimension skips the paste entirely.
            if(!(realTextBoxPageSize.width.isNaN() || realTextBoxPageSize.width.isInfinite() || realTextBoxPageSize.width <= 0.0f
                || realTextBoxPageSize.height.isNaN() || realTextBoxPageSize.height.isInfinite() || realTextBoxPageSize.height <= 0.0f)) {
                val realTextBoxPageSize2 = SizeF(realTextBoxPageSize.width / scale, realTextBoxPageSize.height / scale)

                newTextBox.frame.setSize(realTextBoxPageSize2.width, realTextBoxPageSize2.height)

                val centetX = realTextBoxPageSize2.width / 2.0f
                val centetY = realTextBoxPageSize2.height / 2.0f

                // Each coordinate is the paste point divided by the page's screen width, minus
                // half the box size, floored at 0. Both axes divide by the width. For example,
                // (500, 300) on width 1000 with a 0.2×0.1 box gives (0.4, 0.25).
                val txPageRect = maxOf(0.0f, ptPaste.x / pageScreenRect.width() - centetX)
                val tyPageRect = maxOf(0.0f, ptPaste.y / pageScreenRect.width() - centetY)

                newTextBox.frame.setOrigin(txPageRect, tyPageRect)
                newTextBox.frame.setFrom(pageScreenRect)

                if(isNew) {
                    pdfView.addTextBoxAnnotation(pageIndex, newTextBox, null, false)

                    // The selection takes the page's size in points (its scale), as a lassoed object's does.
                    val pageSize = pdfView.getPageSizeInfo(pageIndex)
                    // A missing document key returns here after the box was already added, so it
                    // stays unselected.
                    val annotationSelectionView = AnnotationSelectionView(pdfView.curDocumentKey ?: return, pageIndex, pageSize.width, newTextBox)
                    annotationSelectionView.index = pageIndex

                    pdfView.applyAnnotation(annotationSelectionView, true, true, "pasteTextAnnotation")
                } else {
                    pdfView.addTextBoxAnnotation(pageIndex, newTextBox, null, true)
                }
            }
        }
    }
}
