package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.StringSupport

/**
 * A bookmark manager class for a [PdfDocument].
 */
class PdfBookmarkManager(val document: PdfDocument) {

    /**
     * Root element of the bookmark tree. It has no parent.
     */
    val rootBookmark: PdfBookmark = PdfBookmark(document, 0, null)

    /**
     * The tree is built eagerly, so rootBookmark's children are populated before any other member
     * can be called.
     */
    init {
        traverseBookmarks()
    }

    /**
     * Performs a DFS search with the given predicate for identifying a node in the bookmark tree
     * @param predicate Function to be called for each [PdfBookmark]. Exploration will stop at the first one that returns true
     * @return The [PdfBookmark] for which the predicate returned true, null if none was found
     */
    private fun findInTree(predicate: (bookmark: PdfBookmark) -> Boolean): PdfBookmark? {
        // The root itself is never tested against the predicate; only its descendants are, so the
        // root can never be returned.
        val bookmarksToSearch: java.util.Stack<PdfBookmark> = java.util.Stack()
        bookmarksToSearch.add(rootBookmark)

        var iter: PdfBookmark
        while (!bookmarksToSearch.empty()) {
            iter = bookmarksToSearch.pop()

            // The predicate runs on all siblings before any of them is descended into, and
            // children pushed last are popped first, so the first match is not necessarily the
            // first in reading order.
            for (child: PdfBookmark in iter.children) {
                if (predicate(child)) {
                    return child
                } else {
                    bookmarksToSearch.add(child)
                }
            }
        }
        return null
    }

    /**
     * Performs a DFS search with the given predicate for removing nodes from the bookmark tree.
     * Nodes for which the predicate returns true are removed from the children lists; any removal from
     * the document itself has to be done inside the predicate.
     * See [findInTree] for the non removing version of finding a node.
     */
    private fun removeAllInTree(predicate: (bookmark: PdfBookmark) -> Boolean) {
        val bookmarksToSearch: java.util.Stack<PdfBookmark> = java.util.Stack()
        bookmarksToSearch.add(rootBookmark)

        while (!bookmarksToSearch.empty()) {
            // A removed node is not pushed, so its whole subtree is dropped from the in-memory
            // tree without the predicate seeing it.
            bookmarksToSearch.pop().children.removeAll {
                if (predicate(it)) {
                    return@removeAll true
                } else {
                    bookmarksToSearch.add(it)
                    return@removeAll false
                }
            }
        }
    }

    /**
     * Traverses the bookmark tree of the document using a DFS search.
     * Populates the bookmarks as the graph is explored
     */
    private fun traverseBookmarks() {
        // Pointers already seen stop the walk, so a sibling or child chain that loops back on
        // itself cannot make this run forever.
        val capturedPointers: MutableSet<Long> = mutableSetOf()

        val bookmarksToSearch: java.util.Stack<PdfBookmark> = java.util.Stack()
        bookmarksToSearch.add(rootBookmark)

        var parent: PdfBookmark
        var childPtr: Long

        while (!bookmarksToSearch.empty()) {
            parent = bookmarksToSearch.pop()
            childPtr = PdfLibrary.nativeBookmarkGetFirstChild(document.pointer, parent.pointer)

            // A zero pointer ends a sibling chain, and so does a repeated pointer, which is
            // skipped along with the rest of that chain.
            while (childPtr != 0L && !capturedPointers.contains(childPtr)) {
                val childBookmark = PdfBookmark(document, childPtr, parent)
                capturedPointers.add(childPtr)
                bookmarksToSearch.add(childBookmark)
                // Children are appended in sibling order, so each children list mirrors the
                // document order, even though the stack visits the last child first.
                parent.children.add(childBookmark)

                childPtr = PdfLibrary.nativeBookmarkGetNextSibling(document.pointer, childPtr)
            }
        }
    }

    /**
     * Adds a new bookmark to the root hierarchy with a GOTO action to the page specified by [pageIndex]
     * @param pageIndex The index of the page that will be the target of the created bookmark's GOTO action
     * @return The [PdfBookmark] if created, otherwise null
     */
    fun addBookmarkForPage(pageIndex: Int): PdfBookmark? {
        val actionPointer = PdfLibrary.nativeActionCreateNew(document.pointer, PdfActionTypes.GOTO.value)
        // Each early return leaves any native objects created in earlier steps in place; only the
        // Kotlin tree stays unchanged.
        if (actionPointer == 0L) { return null }

        val destPointer = PdfLibrary.nativeActionCreateNewDest(document.pointer, actionPointer)
        if (destPointer == 0L) { return null }

        val destSuccess = PdfLibrary.nativeDestSetDestPageIndex(destPointer, pageIndex)
        if (!destSuccess) { return null }

        // A parent of 0 creates the bookmark at the root level, matching the rootBookmark whose
        // pointer is 0.
        val bookmarkPointer = PdfLibrary.nativeBookmarkCreateNew(document.pointer, 0)
        if (bookmarkPointer == 0L) { return null }

        val bookmarkSuccess = PdfLibrary.nativeBookmarkSetAction(document.pointer, bookmarkPointer, actionPointer)
        if (!bookmarkSuccess) { return null }

        val bookmark = PdfBookmark(this.document, bookmarkPointer, rootBookmark)
        rootBookmark.children.add(bookmark)

        return bookmark
    }

    /**
     * Returns the first bookmark that has an action or destination with a destination page index equal to [pageIndex].
     * @return The [PdfBookmark] with the given action/destination, otherwise null
     */
    fun bookmarkForPage(pageIndex: Int): PdfBookmark? {
        return findInTree { bookmark: PdfBookmark ->
            val destination = bookmark.getDestination() ?: bookmark.getAction()?.getDestination()
            destination != null && destination.pageIndex == pageIndex
        }
    }

    /**
     * Creates a new bookmark under the given parent with the specified action and title.
     * Note: If no parent is given, it will be created directly under the root bookmark.
     * @param action The action this bookmark will have, can be null
     * @param title Title of the bookmark node, can be null
     * @param parent (Optional) Parent bookmark of the created node. Default is null
     * @return The created [PdfBookmark], or null if it could not be created
     */
    fun createBookmark(action: PdfAction?, title: String?, parent: PdfBookmark? = null): PdfBookmark? {
        // Without a parent, 0 is passed, which is the root's pointer, so the native and Kotlin
        // parents agree.
        val newBookmarkPtr = PdfLibrary.nativeBookmarkCreateNew(document.pointer, parent?.pointer ?: 0)
        if (newBookmarkPtr == 0L) {
            return null
        }

        if (action != null) {
            val actionSetSuccess = PdfLibrary.nativeBookmarkSetAction(document.pointer, newBookmarkPtr, action.pointer)
            // Returning here leaves the created native bookmark in the document without a matching
            // node in the tree.
            if (!actionSetSuccess) {
                return null
            }
        }

        if (title != null) {
            // The result of setting the title is not checked, so a failed title still yields a
            // bookmark.
            PdfLibrary.nativeBookmarkSetTitle(newBookmarkPtr, StringSupport.toUTF16NullTerminated(title))
        }

        val parentBookmark = parent ?: rootBookmark
        val newBookmark = PdfBookmark(document, newBookmarkPtr, parentBookmark)
        parentBookmark.children.add(newBookmark)
        return newBookmark
    }

    /**
     * Finds a bookmark in the document by [name] and returns the matching node of the bookmark tree.
     * @return The [PdfBookmark] found, otherwise null
     */
    fun findBookmark(name: String): PdfBookmark? {
        val foundPtr = PdfLibrary.nativeBookmarkFind(document.pointer, StringSupport.toUTF16NullTerminated(name))
        return if (foundPtr == 0L) {
            null
        } else {
            // The native match is mapped back to a tree node by pointer; if the node was never
            // captured during traversal, the result is null.
            findInTree { it.pointer == foundPtr }
        }
    }

    /**
     * Removes the specified bookmark from the document.
     * @return True if the bookmark was removed successfully, otherwise false
     */
    fun removeBookmark(bookmark: PdfBookmark): Boolean {
        val success = PdfLibrary.nativeBookmarkRemove(document.pointer, bookmark.pointer)
        if (success) {
            // The root has no parent, so removing it changes only the native side.
            bookmark.parent?.children?.remove(bookmark)
        }
        return success
    }

    /**
     * Removes all the bookmarks that lead to the page specified by [pageIndex].
     */
    fun removeBookmarksForPage(pageIndex: Int) {
        removeAllInTree {
            val destination = it.getDestination() ?: it.getAction()?.getDestination()
            if (destination != null && destination.pageIndex == pageIndex){
                // The native removal result is ignored; the node leaves the Kotlin tree
                // regardless.
                PdfLibrary.nativeBookmarkRemove(document.pointer, it.pointer)
                true
            } else {
                false
            }
        }
    }
}
