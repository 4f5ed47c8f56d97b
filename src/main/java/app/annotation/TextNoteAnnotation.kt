/*
 * Places a text note on a PDF page in one of two ways. When a shape layer and a StickyNote
 * annotation are both present, it paints the sticky-note icon into that layer's canvas. Otherwise
 * it creates a PDF text annotation, converts the view-space frame into the annotation rectangle,
 * stores the frame as a fraction of the page width, and sets the note's contents.
 */
package app.annotation

import android.graphics.Paint
import android.graphics.RectF
import annotation.StickyNote
import app.drawing2.PageRect
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect

class TextNoteAnnotation(
    text: String,
    frame: PageRect
) : AnnotationBase() {

    var text: String = ""
    var frame: PageRect = PageRect()

    init {
        // NUL characters are stripped from the text before it is stored.
        this.text = text.replace("\u0000", "")
        this.frame = frame
    }

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val pageReference = pageRef ?: return
        
        var saviX = pageInfo.width

        // On the shape-layer path no annotation is created, and the method returns even when the
        // icon bitmap is missing, so nothing is drawn in that case.
        if (shape != null) {
            val stickyNote = annotationRef?.get() as? StickyNote
            if (stickyNote != null) {
                val shapeLayer = shape!!
                val paint = Paint()
                val bitmap = app.control.DrawingResources.stickyNoteIconBitmap
                if (bitmap != null) {
                    val stickyFrame = stickyNote.frame
                    val pageWidth = shapeLayer.mediaBox.width()
                    val drawingRect = stickyFrame.toRectF()
                    // The sticky frame is treated as a fraction of page width on both axes; with a
                    // mediaBox width of 600, a left of 0.25 maps to 150.
                    val adjRect = RectF(
                        pageWidth * drawingRect.left,
                        pageWidth * drawingRect.top,
                        pageWidth * drawingRect.left + (pageWidth * drawingRect.width()),
                        pageWidth * drawingRect.top + (pageWidth * drawingRect.height())
                    )
                    val srcRect = android.graphics.Rect(0, 0, bitmap.width, bitmap.height)
                    shapeLayer.canvas.drawBitmap(bitmap, srcRect, adjRect, paint)
                }
                return
            }
        }

        val annotation = pageReference.get()?.createAnnot(PdfAnnotationSubTypes.TEXT) ?: return

        val normalizedFrame = frame.toRectF()
        // A zero page width is replaced by 1 to avoid dividing by zero; with a width of 600, a
        // frame left of 150 is stored as 0.25.
        saviX = if (saviX == 0.0f) 1.0f else saviX 
        
        val cgRect = RectF(
            normalizedFrame.left / saviX,
            normalizedFrame.top / saviX,
            normalizedFrame.right / saviX,
            normalizedFrame.bottom / saviX
        )
        
        val frameString = PageRect(cgRect).toFrameString()
        if (frameString.isNotEmpty()) {
            annotation.setStringValue("BelvirixFrame", frameString)
        }

        // Viewport Coordinates dịch ngược về PDF Base Format
        val vRect = Rect(
            frame.x, frame.y,
            (frame.x + frame.width), (frame.y + frame.height)
        )
        
        // If the rectangle cannot be converted, the annotation keeps its custom frame string but
        // gets no rectangle.
        val pdfRect = TransformationHelper.convertViewRectToPDFRect(vRect, pageInfo, viewBound)
        if (pdfRect != null) {
            annotation.setRect(pdfRect)
        }

        annotation.setLineWidth(0f)
        annotation.setContents(text)
        
        annotation.close()
    }
}
