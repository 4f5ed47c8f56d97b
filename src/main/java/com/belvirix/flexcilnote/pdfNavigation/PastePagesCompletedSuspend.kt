/*
 * Reloads the layout's pages, then reports the page list change.
 */
package com.belvirix.flexcilnote.pdfNavigation

suspend fun PastePagesCompletedSuspend(pagesLayout: PDFPagesNavigationLayout) {
    pagesLayout.reloadPages()
    pagesLayout.onPageListChanged()
}
