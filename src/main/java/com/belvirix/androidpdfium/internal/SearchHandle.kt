/*
 * Wraps a native text search on one page: construction starts it, findNext and findPrev step
 * through matches, resultIndex and count describe the current one, and close, called last, frees
 * it.
 */
package com.belvirix.androidpdfium.internal

import androidx.annotation.Keep
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.androidpdfium.PdfTextPage
import com.belvirix.androidpdfium.util.StringSupport

@Keep
internal class SearchHandle(textPage: PdfTextPage, findWhat: String, flags: Long, startIndex: Int) {
    /**
     * The query is sent as null-terminated UTF-16 text.
     */
    private val pointer = PdfLibrary.nativeTextFindStart(textPage.textPagePtr, StringSupport.toUTF16NullTerminated(findWhat), flags, startIndex)

    fun findNext(): Boolean { return PdfLibrary.nativeTextFindNext(pointer) }
    fun findPrev(): Boolean { return PdfLibrary.nativeTextFindPrev(pointer) }
    val resultIndex: Int get() { return PdfLibrary.nativeTextGetSchResultIndex(pointer) }
    val count: Int get() { return PdfLibrary.nativeTextGetSchCount(pointer) }
    fun close() { PdfLibrary.nativeTextFindClose(pointer) }
}
