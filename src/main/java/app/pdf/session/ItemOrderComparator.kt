/*
 * Orders bookmarks by the page index the session gives each pageKey; a missing pageKey counts as
 * 0, and a non-Bookmark argument throws ClassCastException.
 */
package app.pdf.session

import bookmark.Bookmark

class ItemOrderComparator<T>(val indexer: PdfDocumentSession) : Comparator<Any>  {
    override fun compare(o1: Any, o2: Any): Int {
        var startPageIdx1 = 0
        var startPageIdx2 = 0
        o1 as Bookmark
        o2 as Bookmark

        o1.pageKey?.let {
            startPageIdx1 = indexer.getPageIndex(it)
        }
        o2.pageKey?.let {
            startPageIdx2 = indexer.getPageIndex(it)
        }

        return compareValues(startPageIdx1, startPageIdx2)
    }
}
