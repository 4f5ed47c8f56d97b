/*
 * Wraps a native handle for one node of a document's bookmark tree. Parent and children links are
 * held in Kotlin, while title, action and destination are fetched from native code on each call.
 */
package com.belvirix.androidpdfium

class PdfBookmark internal constructor(private val document: PdfDocument, internal var pointer: Long, internal var parent: PdfBookmark?) {
    /**
     * Nothing in this class fills the list; getChildren hands out this list itself.
     */
    internal var children: MutableList<PdfBookmark> = mutableListOf()

    /**
     * Bookmarks are equal when they wrap the same native pointer.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (javaClass != other?.javaClass)
            return false
        other as PdfBookmark
        return pointer == other.pointer
    }

    fun getAction(): PdfAction? {
        val ptr = PdfLibrary.nativeBookmarkGetAction(pointer)
        // A zero pointer means no action, so null is returned.
        return if (ptr != 0L) PdfAction.createAction(document, ptr) else null
    }

    fun getChildren(): List<PdfBookmark> {
        return children
    }

    fun getDestination(): PdfDestination? {
        val ptr = PdfLibrary.nativeBookmarkGetDest(document.pointer, pointer)
        return if (ptr != 0L) PdfDestination(document, ptr) else null
    }

    fun getName(): String? {
        return PdfLibrary.nativeBookmarkGetTitle(pointer)
    }

    fun getParent(): PdfBookmark? {
        return parent
    }
}
