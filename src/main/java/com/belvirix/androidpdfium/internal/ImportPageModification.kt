/*
 * Imports the pages named by the set from another document into this one at position to. A null
 * set becomes "1-N" covering every source page, so 12 pages give "1-12".
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfLibrary

internal class ImportPageModification(private var to: Int,
                                      private var from: PdfDocument,
                                      private var pages: Set<Int>?
) : Modification() {

    override fun apply(document: PdfDocument): Boolean {
        val pagesString =
            pages?.let {
                PageRangeConverter.setToRangeString(it)
            } ?: "1-${from.pageCount}"

        return PdfLibrary.nativeImportPages(document.pointer, from.pointer, pagesString, to)
    }
}
