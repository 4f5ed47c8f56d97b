/*
 * Writes one free-text item either onto a flattening canvas or as a FREETEXT annotation on a PDF
 * page. When canvas info is present and the linked annotation is a TextBox, draw paints the text
 * onto that canvas at the page's saved rotation and stops there. Otherwise it creates the
 * annotation and applies the text style's color, a cached font and a size scaled by page width. It
 * stores the frame, normalized by page width, under a custom key. It sets the annotation rectangle
 * from an enlarged copy of the frame, converted from view to PDF space, and sets the contents and
 * closes the annotation last.
 */
package app.annotation

import android.graphics.Color
import android.graphics.RectF
import annotation.TextBox
import app.control.FontManager
import app.control.ViewMetrics
import app.drawing2.PageRect
import app.drawing2.TextStyle
import app.render.RootRenderNode
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.PdfTextAlign
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Color as PdfColor
import com.belvirix.androidpdfium.util.Rect
import draw.TextDrawer
import java.lang.ref.WeakReference

class FreeTextItem(renderPaper: RootRenderNode, text: String, frame: PageRect, val textStyle: TextStyle?) : AnnotationBase() {
    /**
     * Held weakly, so draw returns without writing anything once the render node has been
     * collected.
     */
    private val renderPaper: WeakReference<RootRenderNode>
    var text = text.replace("\u0000", "")
    var frame = frame

    init {
        this.renderPaper = WeakReference(renderPaper)
    }

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        // Both references must be present; if either is missing, nothing is drawn or written.
        val documentRef = this.documentRef ?: return
        val pageRef = this.pageRef ?: return
				
				// With canvas info set, a linked TextBox is drawn onto the canvas instead of being
				// added to the PDF; any other annotation type falls through to the PDF path below.
				val canvasDrawingInfo = this.canvasInfo
				if(canvasDrawingInfo != null){
					val annotation = this.annotationRef?.get()

					if(annotation is TextBox){
						// Maps the saved page rotation to degrees, and any other value counts as
						// 0.
						val rotation = when (pageInfo.savedRotation) {
							PdfRotation.ROTATION_90 -> 90F
							PdfRotation.ROTATION_180 -> 180F
							PdfRotation.ROTATION_270 -> 270F
							else -> 0F
						}

						// The drawing area is the full media box, so a 612x792 box gives a SizeF
						// of 612.0 by 792.0.
						val size : android.util.SizeF = android.util.SizeF(canvasDrawingInfo.mediaBox.width().toFloat(), canvasDrawingInfo.mediaBox.height().toFloat())
						TextDrawer.drawText(annotation, canvasDrawingInfo.canvas, size, rotation)
						
						return
					}
				}
				
				
				
        val renderPaper = this.renderPaper.get() ?: return
        val pageWidth = pageInfo.width
        val page = pageRef.get() ?: return
        var fontSize: Float = 0f
        // A null annotation skips all the remaining setup, so the page gets nothing.
        val annotation = page.createAnnot(PdfAnnotationSubTypes.FREETEXT)
        if (annotation != null) {
            this.textStyle?.let {
                // The style's font size is a fraction of page width: 0.02 on a 500-wide page gives
                // 10. Without a style, fontSize stays 0 and no font, color or size is set.
                fontSize = (pageWidth * it.fontSize).toFloat()
                annotation.setTextAlignment(PdfTextAlign.LEFT)
                val color = it.getColorInt()
                try {
                    annotation.setTextColor(PdfColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)))
                } catch (e: Exception) {
                    // the text color is optional
                }

                // Fonts are looked up by path in PdfFontCache and loaded from the document only on
                // a miss; the loaded result, even null, is handed back to the cache.
                val font = FontManager.fontPath?.let { path ->
                    val cachedFont = PdfFontCache.getFont(path)
                    if (cachedFont != null) {
                        cachedFont
                    } else {
                        val pdfFont = documentRef.get()?.loadFontFromFile(path)
                        PdfFontCache.setFont(path, pdfFont)
                        pdfFont
                    }
                }
                if (font != null) {
                    annotation.setFont(font)
                }
                annotation.setTextFontSize(fontSize)
            }

            //Set frame

            val lastLineHeight = this.textStyle?.let {
                // The descent of the font at the same page-scaled size becomes the extra line
                // height added to the frame.
                val fontSize = (pageWidth * it.fontSize).toFloat()
                val paint = FontManager.paint
                paint.textSize = fontSize
                val lineHeight= paint.fontMetrics.descent

                lineHeight
            } ?: 0F
		
					
					// Shifts the frame right by the touch-slop fraction of page width: with width
					// 1000 and a ratio of 0.01 this adds 10.
					val frameX = this.frame.x + (pageWidth * ViewMetrics.touchSlopRatio).toInt()
					
					// Raising the top by the descent and adding it to the height keeps the bottom
					// fixed: y 100, h 40, descent 5 gives top 95, bottom 140.
					val frameY = this.frame.y - lastLineHeight
					
					// Widens by 15% to the right only, since x is not moved again: 200 becomes
					// 230.
					val frameWidth = this.frame.width * 1.15F
					
					val frameHeight = this.frame.height + lastLineHeight
					
					val adjustedPageRect = PageRect(frameX, frameY, frameWidth, frameHeight)


            // The stored frame is the original frame relative to the page width
            val frameRect = this.frame.toRectF()
            // A zero page width falls back to 1, so the division cannot fail and the frame is
            // stored unscaled.
            val scale = if (pageWidth == 0F) 1F else pageWidth
            // Uses the unadjusted frame, so the stored frame keeps the original geometry, while
            // the PDF rectangle uses the enlarged one: left 100 on a 500-wide page stores 0.2.
            val normalizedRect = RectF(frameRect.left / scale, frameRect.top / scale, frameRect.right / scale, frameRect.bottom / scale)
            val frameStringRect = PageRect(normalizedRect).toFrameString()
            // The custom frame entry is written only when the frame string is non-empty.
            if (frameStringRect.count() > 0) {
                annotation.setStringValue("BelvirixFrame", frameStringRect)
            }

            val viewRect = Rect(adjustedPageRect.x, adjustedPageRect.y, adjustedPageRect.x + adjustedPageRect.width, adjustedPageRect.y + adjustedPageRect.height)
            // If the view-to-PDF conversion returns null, the annotation keeps no rectangle from
            // this call.
            val pdfViewRect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
            if (pdfViewRect != null) {
                annotation.setRect(pdfViewRect)
            }

            // A zero line width gives the free-text box no visible border.
            annotation.setLineWidth(0f)

            annotation.setContents(this.text)

            // Closing comes after every setter, so all properties are in place first.
            annotation.close()

        }
    }
}
