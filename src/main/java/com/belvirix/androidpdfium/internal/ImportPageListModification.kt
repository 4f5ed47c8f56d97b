/*
 * Imports the listed pages of from into this document at position to, using a native call. A null
 * list becomes "1-N", where N is from's page count, so a 5-page source gives "1-5". The native
 * boolean result is returned.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfLibrary

internal class ImportPageListModification(private var to: Int,
                                          private var from: PdfDocument,
                                          private var pages: List<Int>?
) : Modification() {

    override fun apply(document: PdfDocument): Boolean {
        val pagesString =
            pages?.let {
                PageRangeConverter.setToRangeString(it)
            } ?: "1-${from.pageCount}"

        return PdfLibrary.nativeImportPages(document.pointer, from.pointer, pagesString, to)
    }
}
