/*
 * Reads every bookmark the native layer reports for a document once, at construction, and keeps
 * them in a list. Later lookups by page index or uuid search that list and make no further native
 * calls.
 */
package com.belvirix.androidpdfium

/**
 * Bookmark manager offering bookmark informations for the document.
 */
class PdfAppleBookmarkManager(val document: PdfDocument) {
    private val bookmars: MutableList<PdfAppleBookmark> = mutableListOf()

    /**
     * Runs the scan eagerly, so the list is complete before any getter runs.
     */
    init {
        traverseBookmarks()
    }

    private fun traverseBookmarks() {
        val ptrAppleBookmarkManager = PdfLibrary.nativeAppleBookmarkGetBookmarkManager(document.pointer)
        // A zero handle means no bookmark data, so the list stays empty.
        if (ptrAppleBookmarkManager != 0L) { // Found Bookmark indicator.
            val maxBookmarkIndex = PdfLibrary.nativeAppleBookmarkGetBookmarkCount(ptrAppleBookmarkManager)
            for(i in 0..<maxBookmarkIndex) {
                val ptrAppleBookmark = PdfLibrary.nativeAppleBookmarkGetBookmark(
                    ptrAppleBookmarkManager, i)
                // Entries with a zero handle are skipped, so the list can hold fewer items than
                // the count.
                if (ptrAppleBookmark != 0L) {
                    val pageIndex = PdfLibrary.nativeAppleBookmarkGetBookmarkPageIndex(ptrAppleBookmark)
                    val uuid = PdfLibrary.nativeAppleBookmarkGetBookmarkUUID(ptrAppleBookmark)
                    this.bookmars.add(PdfAppleBookmark(pageIndex, uuid))
                }
            }
            // The manager is closed only after all entries have been read from it.
            PdfLibrary.nativeAppleBookmarkCloseBookmarkManager(ptrAppleBookmarkManager)
        }
    }

    /**
     * Bookmark information for file.
     */
    fun getBookmarks() = bookmars

    /**
     * Bookmark information with page index.
     */
    fun bookmarkForPage(pageIndex: Int) = bookmars.firstOrNull { it.pageIndex == pageIndex }

    /**
     * Bookmark information with a bookmark uuid.
     */
    fun findBookmark(uuid: String) = bookmars.firstOrNull { it.uuid == uuid }
}
