package writing.blink

import android.graphics.RectF
import com.belvirix.flexcilnote.writingView.writingContent.AnnotationPDFView

/**
 * The rects of one search hit, in the PDF view's own coordinates, handed to the view with the hit
 * so that it can make them blink.
 */
class BlinkHighlight(val pdfView: AnnotationPDFView?, val rects: List<RectF>)
