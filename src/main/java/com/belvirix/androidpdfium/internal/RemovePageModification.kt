/*
 * Deletes a set of pages in one native call; apply returns true without checking the outcome.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfLibrary

class RemovePageModification(private var pageIndexes: Set<PageIndex>) : Modification() {
    /**
     * Going in descending order means each removal shifts only higher pages, so the lower indexes
     * still name their intended pages.
     */
    override fun apply(document: PdfDocument): Boolean {
        // Pages are deleted from the highest index down
        PdfLibrary.nativePageDelete(document.pointer, pageIndexes.sorted().asReversed().toIntArray())
        return true
    }
}
