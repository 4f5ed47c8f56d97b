package annotation2

import android.graphics.RectF
import annotation.StickyNote
import app.drawing2.PageRect
import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Rect

/**
 * Converts a PdfAnnotation into a StickyNote model object.
 * Uses the frame stored on the annotation for the PageRect when present,
 * otherwise derives it from the annotation's rect normalized by the page width.
 *
 * @param pageInfo PDF page info.
 * @param viewBounds View bounds.
 * @param annotation Source annotation.
 * @return Converted StickyNote, or null if the rect can't be converted.
 */
fun convert(
    pageInfo: PdfPageInfo,
    viewBounds: Rect,
    annotation: PdfAnnotation
): StickyNote? {
    // initialize a temporary rect (0,0,0,0)
    val tmpScreenRect = Rect(0.0f, 0.0f, 0.0f, 0.0f)
    // read the rect from the annotation
    annotation.getRect(tmpScreenRect)

    // convert the annotation's rect to view screen rect
    val convertedScreenRect = TransformationHelper.convertPDFRectToViewRect(
        tmpScreenRect,
        pageInfo, viewBounds
    ) ?: return null

    // The page width is the single divisor for all four edges, so the fallback rect is normalized
    // against width only and keeps the note's aspect ratio.
    val contentWidth: Float = pageInfo.width

    // A frame stored under this key takes precedence over the computed rect; a missing, null or
    // unparsable value falls through to the computed rect.
    val resParse: RectF? = if (annotation.hasKey("BelvirixFrame")) {
        annotation.getStringValue("BelvirixFrame")?.let {
            PageRect.RectParser.parse(it)?.toRectF()
        }
    } else {
        null
    }

    // fall back to the view rect scaled by the page width (1024 if the width is invalid)
    val pageRect = resParse
        ?: RectF(
            convertedScreenRect.left / (if (!(contentWidth > 0.0f)) 1024.0f else contentWidth),
            convertedScreenRect.top / (if (!(contentWidth > 0.0f)) 1024.0f else contentWidth),
            convertedScreenRect.right / (if (!(contentWidth > 0.0f)) 1024.0f else contentWidth),
            convertedScreenRect.bottom / (if (!(contentWidth > 0.0f)) 1024.0f else contentWidth)
        )

    // Contents default to an empty string so a note without text still converts instead of
    // returning null.
    return StickyNote(
        PageRect(pageRect),
        annotation.getContents() ?: "",
        null,
        null
    )
}
