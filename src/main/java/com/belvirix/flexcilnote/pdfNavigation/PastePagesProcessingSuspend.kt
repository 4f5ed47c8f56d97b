/*
 * Shows progress text formatted with the 1-based page and insertIndex; page 0 with index 4 yields
 * 1 and 4.
 */
package com.belvirix.flexcilnote.pdfNavigation

suspend fun PastePagesProcessingSuspend(
    page: Int,
    insertIndex: Int,
    pagesLayout: PDFPagesNavigationLayout,
    progressMsg: String
) {
    val msg = String.format(progressMsg, page + 1, insertIndex)
    pagesLayout.pageActionListener?.showMessage(msg)
}
