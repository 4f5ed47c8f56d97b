/*
 * Pairs a highlight's kind, PDF text or text box, with its search result and its owning preview
 * entry.
 */
package app.document.core

import com.belvirix.androidpdfium.PdfSearchResult

internal class HighlightItem(
    val itemType: ItemType,
    val searchResult: PdfSearchResult?,
    val hitOwner: PreviewEntry?
) {
    enum class ItemType(val value: Int) {
        PDFTEXT(0),
        TEXTBOX(1)
    }
}
