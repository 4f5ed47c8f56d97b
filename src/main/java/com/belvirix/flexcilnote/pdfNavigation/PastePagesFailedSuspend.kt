/*
 * Same steps as the success path: reload the pages, then report the page list change.
 */
package com.belvirix.flexcilnote.pdfNavigation

suspend fun PastePagesFailedSuspend(pagesLayout: PDFPagesNavigationLayout) {
    pagesLayout.reloadPages()
    pagesLayout.onPageListChanged()
}
