/*
 * Holds one page's search hits, both from PDFium and from plain text. The count adds the sizes of
 * the two lists and treats absent plain-text results as zero, so 3 PDFium hits with null give 3.
 */
package app.document.core

import com.belvirix.androidpdfium.PdfSearchResult

class PageSearchResult(_pageKey: String, _list: List<PdfSearchResult>, plainTextResults: ArrayList<Any>?) {
    val pageKey: String
    val pdfiumResults: List<PdfSearchResult> = _list
    val plainTextResults: List<Any>? = plainTextResults

    init {
        // Stores a new String built from the argument's characters.
        this.pageKey = String(_pageKey.toCharArray())
    }

    /** The hit count under the property name the search badge reads. */
    @get:JvmName("resultCountValue")
    val resultCount: Int get() = getResultCount()

    fun getResultCount(): Int {
        return pdfiumResults.size + (plainTextResults?.size ?: 0)
    }
}
