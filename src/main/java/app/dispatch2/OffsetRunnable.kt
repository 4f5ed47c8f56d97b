package app.dispatch2

import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment

/**
 * A deferred action on a list row, posted once a menu has started closing; [kind] picks the action
 * and how [target] is cast.
 */
class OffsetRunnable(private val position: Int, private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            // The side menu opened or closed: the file lists lay their columns out for the width
            // left to them.
            1 -> (target as app.documents.BaseDocumentsFragment).recyclerView?.updateColumns(position, true)
            2 -> (target as app.processing.listener.RecentFavoriteFragment).updateColumns(position)
            // Edit chosen in a bookmark's long-press menu.
            5 -> (target as SideBookmarkFragment).executeRenameMenu(position, false)
            // Delete chosen in an outline's swipe menu.
            6 -> (target as SideOutlineFragment).executeDeleteItem(position, true)
        }
    }
}
