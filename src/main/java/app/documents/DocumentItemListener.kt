package app.documents

import android.view.View
import app.fileitem.FileItem
import com.belvirix.flexcilnote.filemanager.documents.DocsPageThumbnailImageView

/**
 * What the library grid reports to the documents screen, under the names that screen handles the
 * events by. The grid adapter's own events (more button, long press, tap, favourite star) are
 * routed to them here.
 */
interface DocumentItemListener : DocsGridListItemAdapter.Listener, FileListActions {
    /** A long press on a thumbnail: selection mode starts and the selected items can be dragged. */
    fun onItemDragStarted(view: DocsPageThumbnailImageView?, key: String)

    fun onFileItemClicked(fileItemKey: String)

    /** The favourite star of an item was tapped. */
    fun onFileItemChecked(fileItemKey: String)

    fun onPageScrolled(pages: Int, initial: Int, animated: Boolean)

    fun showItemPopupMenu(view: View?, key: String)

    /** A folder was made (or picked) as the target of a move of the selected items. */
    fun onCreateFolderConfirmed(key: String, registered: Boolean)

    fun popupDelete(fileItemKey: String)

    override fun onItemAction(view: View, action: String) = showItemPopupMenu(view, action)

    override fun onThumbnailAction(thumbnailView: DocsPageThumbnailImageView, action: String) =
        onItemDragStarted(thumbnailView, action)

    override fun onFileOpened(fileUrl: String) = onFileItemClicked(fileUrl)

    override fun onItemClick(fileItemKey: String) = onFileItemChecked(fileItemKey)

    /**
     * Dragged items were dropped onto [action]'s tile: onto a folder ([selected]) they move into it;
     * onto a document, they and it move into a new folder.
     */
    override fun onSelectChanged(action: String, selected: Boolean) = onCreateFolderConfirmed(action, selected)

    /** Documents carry no recording flag in the library list, so no marker is shown. */
    override fun shouldShowMarker(item: FileItem): Boolean = false

    override fun onFileDeleted(deletedFileName: String) = popupDelete(deletedFileName)
}
