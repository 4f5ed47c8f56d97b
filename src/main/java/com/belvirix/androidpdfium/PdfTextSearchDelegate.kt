/*
 * Base class for text-search callbacks. Every hook is an empty open method, so a subclass
 * overrides only the events it needs: start, cancel, incremental update, finish or failure.
 */
package com.belvirix.androidpdfium

open class PdfTextSearchDelegate {

    open fun willStart(textSearch: PdfTextSearch, searchTerm: String, backwards: Boolean) {}
    open fun didCancel(textSearch: PdfTextSearch, searchTerm: String, backwards: Boolean) {}
    open fun didFinish(textSearch: PdfTextSearch, searchTerm: String, searchResults: List<PdfSearchResult>, addedAnnotations: Boolean, int: Boolean) {}
    open fun didFail(textSearch: PdfTextSearch, error: Error,
    ) {}
    open fun didUpdate(textSearch: PdfTextSearch, searchTerm: String, searchResults: List<PdfSearchResult>, searchStartPageIndex: Int) {}
}
