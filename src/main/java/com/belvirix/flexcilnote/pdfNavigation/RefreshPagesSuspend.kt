/*
 * Adds a page to the target document at insertIndex, then reports that the page list changed.
 */
package com.belvirix.flexcilnote.pdfNavigation

suspend fun RefreshPagesSuspend(pagesLayout: PDFPagesNavigationLayout, targetKey: String, insertIndex: Int) {
    PDFPagesNavigationLayout.addPage(pagesLayout, targetKey, insertIndex)
    pagesLayout.onPageListChanged()
}
