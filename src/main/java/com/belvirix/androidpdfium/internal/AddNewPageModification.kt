/*
 * Inserts a page at index at, which may run from 0 to pageCount inclusive. Its size comes from the
 * configuration, else from page 0, else 2480 by 3508. It then applies an optional rotation and a
 * full-page background fill, and returns false at the first failing step.
 */
package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.androidpdfium.PdfNewPageConfiguration
import com.belvirix.androidpdfium.PdfPage
import com.belvirix.androidpdfium.util.Size

internal class AddNewPageModification(private val at: Int,
                                      private val configuration: PdfNewPageConfiguration?
) : Modification() {

    override fun apply(document: PdfDocument): Boolean {
        if (at < 0 || at > document.pageCount) return false

        var size: Size? = configuration?.pageSize
        if (size == null)
            // Page 0 is opened only to read its size and is closed right away; if loading yields
            // null, the fixed size is used.
            size = document.loadPage(0)?.let { first -> first.pageInfo.size.also { first.close() } }
                ?: Size(2480f, 3508f)

        val pagePtr = PdfLibrary.nativePageNew(document.pointer, at, size.width, size.height)
        if (pagePtr == 0L) return false
        val page = PdfPage(document, pagePtr, at)
        configuration?.pageRotation?.let {
            page.rotateBy(it)
        }
        configuration?.backgroundColor?.let {
            val path = PdfLibrary.nativePageObjCreateNewRect(0f, 0f,
                size.width,
                size.height
            )
            if (!PdfLibrary.nativePageObjSetFillColor(path, it.r, it.g, it.b, it.a)) {
                page.close()
                return false
            }
            if (!PdfLibrary.nativePathSetDrawMode(path, PdfFillModes.ALTERNATE.value, false)) {
                page.close()
                return false
            }
            PdfLibrary.nativePageInsertObject(page.pagePtr, path)
            // The content is regenerated so the inserted rectangle becomes part of the page's
            // stored content.
            if (!page.generateContent()) {
                page.close()
                return false
            }
        }
        // Closed here on success; each early return false above closes the page itself.
        page.close()
        return true
    }
}
