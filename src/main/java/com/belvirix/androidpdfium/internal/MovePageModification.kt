package com.belvirix.androidpdfium.internal

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfLibrary

internal class MovePageModification(private var pageIndexes: Set<Int>,
                                    private var destination: Int
) : Modification() {

    /**
     * Moves the pages into one block starting at destination. For example, pages {1, 5} with
     * destination 3 end up at 3 and 4.
     */
    override fun apply(document: PdfDocument): Boolean {
        // The whole block must fit inside the document, so destination plus the count cannot run
        // past the end.
        if (destination + pageIndexes.size - 1 >= document.pageCount) {
            return false
        }
        var startPageDestinationIndex = -1
        // pages.last() and first() throw on an empty set.
        val pages = pageIndexes.sorted().toIntArray()
        if (pages.isEmpty()) return false
        // check whether all page indexes are smaller than destination.
        if (pages.last() < destination) {
            // assign startPageDestinationIndex to pages.size.
            startPageDestinationIndex = pages.size
        } else if (pages.first() <= destination) {
            // if any index that have larger number than destination,
            // assign startPageDestinationIndex to index after the destination.
            for (i in pages.indices) {
                if (pages[i] > destination) {
                    startPageDestinationIndex = i
                    break
                }
            }
        } else {
            // all pages have larger index then destination
            startPageDestinationIndex = 0
        }
        // Moving part of the pages from startPageDestinationIndex on
        for (i in startPageDestinationIndex until pages.size) {
            val isSuccess = PdfLibrary.nativePageMove(
                document.pointer,
                pages[i],
                destination + i
            )
            if (!isSuccess) return false
        }
        // Moving part of the pages from 0 until startPageDestinationIndex.
        // We count in reverse from startPageDestinationIndex - 1 to 0.
        for (i in 0 until startPageDestinationIndex) {
            val index = startPageDestinationIndex - i - 1
            val isSuccess =
                PdfLibrary.nativePageMove(
                    document.pointer,
                    pages[index],
                    destination + index
                )
            // A failure here leaves the pages partly moved.
            if (!isSuccess) return false
        }
        return true
    }
}
