/*
 * Rotates a single page of a document by a given PdfRotation, as a Modification step.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfRotation

class PageRotationModification(
    private var pageIndex: PageIndex,
    private var by: PdfRotation
): Modification() {
    override fun apply(document: PdfDocument): Boolean {
        // If loadPage yields null, nothing is rotated and apply returns false.
        document.loadPage(pageIndex)?.let { page ->
            page.rotateBy(by)
            return true
        }
        return false
    }
}
