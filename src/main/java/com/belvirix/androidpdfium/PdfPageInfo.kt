/*
 * Reports page geometry, the boxes and the saved rotation by querying PdfLibrary with the owning
 * page's pointer on each access, caching nothing.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.Size

class PdfPageInfo(internal var page: PdfPage) {
    val width: Float
        get() = PdfLibrary.nativeGetPageWidthF(page.pagePtr)

    val height: Float
        get() = PdfLibrary.nativeGetPageHeightF(page.pagePtr)

    val size: Size
        get() {
            // Makes two separate native reads, width and height, and bundles them into a Size.
            val width = PdfLibrary.nativeGetPageWidthF(page.pagePtr)
            val height = PdfLibrary.nativeGetPageHeightF(page.pagePtr)
            return Size(width, height)
        }
    val mediaBox: Rect?
        get() {
            return PdfLibrary.nativeGetPageMediaBox(page.pagePtr)
        }
    val cropBox: Rect?
        get() {
            return PdfLibrary.nativeGetPageCropBox(page.pagePtr)
        }
    val bounds: Rect?
        get() {
            return PdfLibrary.nativeGetPageBounds(page.pagePtr)
        }
    /**
     * Maps the native rotation integer onto PdfRotation; PdfPage.rotateBy reads it to add turns.
     */
    val savedRotation: PdfRotation
        get() = PdfRotation.getByValue(PdfLibrary.nativeGetPageRotation(page.pagePtr))
    val pageIndex: Int
        get() = page.pageIndex
}
