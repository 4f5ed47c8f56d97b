package app.writing.bookmark

import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment

/**
 * Runs the rename action (kind 0) or the delete action (any other kind)
 * for the bookmark item at [position].
 */
class BookmarkDelayRunnable(
    private val fragment: SideBookmarkFragment,
    private val position: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // Only kind 0 renames; every other value falls through to delete, so an unknown kind
        // deletes the item.
        when (kind) {
            0 -> {
                // Rename passes true here, while delete below passes false.
                fragment.executeRenameMenu(position, true)
            }
            else -> {
                fragment.executeDeleteItem(position, false)
            }
        }
    }
}
