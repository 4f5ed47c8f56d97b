package app.popup.listener

import pdfview.PdfView

/**
 * The page the view shows now, as the navigator reads it through the session's page source.
 * An extension, because the editor's subclass already has a `currentPageIndex` property.
 */
internal fun PdfView.getCurrentPageIndex(): Int = currentPage
