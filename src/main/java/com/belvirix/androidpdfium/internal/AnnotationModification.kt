/*
 * Flattens annotations on every page, either for normal display or for print depending on change.
 * It stops with false at the first page that fails to load or flatten.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfAnnotationChangeTypes
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfFlattenFlags

internal class AnnotationModification(private val change: PdfAnnotationChangeTypes
) : Modification() {

    override fun apply(document: PdfDocument): Boolean {
        // Any other change type touches no page and still reports success.
        when (change) {
            PdfAnnotationChangeTypes.FlATTEN -> {
                for (i in 0 until document.pageCount) {
                    val page = document.loadPage(i) ?: return false
                    try {
                        // A null result counts as failure, and the finally block closes the page
                        // even on that early return.
                        if (page.flatten(PdfFlattenFlags.FLAT_NORMALDISPLAY) != true) return false
                    } finally {
                        page.close()
                    }
                }
            }
            PdfAnnotationChangeTypes.PRINT -> {
                for (i in 0 until document.pageCount) {
                    val page = document.loadPage(i) ?: return false
                    try {
                        if (page.flatten(PdfFlattenFlags.FLAT_PRINT) != true) return false
                    } finally {
                        page.close()
                    }
                }
            }
            else -> {}
        }
        return true
    }
}
