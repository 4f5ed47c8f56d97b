/*
 * URI action whose url is fetched natively on every read.
 */
package com.belvirix.androidpdfium

class PdfUrlAction(
    document: PdfDocument, pointer: Long
) : PdfAction(document, pointer, PdfActionTypes.URI) {

    val url: String?
        get() = PdfLibrary.nativeActionGetURIPath(document.pointer, pointer)
}
