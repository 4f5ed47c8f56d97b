/*
 * Shows progress text formatted with the 1-based page and insertIndex; page 2 with index 5 yields
 * 3 and 5.
 */
package com.belvirix.flexcilnote.pdfNavigation

suspend fun MovePagesProcessingSuspend(
    page: Int,
    insertIndex: Int,
    pagesLayout: PDFPagesNavigationLayout,
    progressMsg: String
) {
    val msg = String.format(progressMsg, page + 1, insertIndex)
    pagesLayout.pageActionListener?.showMessage(msg)
}
