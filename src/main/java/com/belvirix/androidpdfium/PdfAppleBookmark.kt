package com.belvirix.androidpdfium

/**
 * Bookmark information for the document.
 *
 * pageIndex Index of the page.
 * uuid      UUID of the bookmark
 */
class PdfAppleBookmark(val pageIndex: Int, val uuid: String) {
}
