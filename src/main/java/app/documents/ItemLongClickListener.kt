/*
 * Handles a long press on one grid item: outside edit mode, it updates that item's selection and
 * reports the thumbnail and item key.
 */
package app.documents

import android.view.View
import app.fileitem.FileItem

class ItemLongClickListener(
    private val adapter: DocsGridListItemAdapter,
    private val position: Int,
    private val holder: DocsGridListItemAdapter.DocumentViewHolder,
    private val item: FileItem
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        with(adapter) {
            if (!editEnabled) {
                // Outside selection mode the press toggles the item; inside it, the press only
                // ever selects.
                if (!selectionMode) {
                    setSelected(position, !isSelected(position))
                } else if (!isSelected(position)) {
                    setSelected(position, true)
                }
                holder.thumbnail?.let { listener?.onThumbnailAction(it, item.key) }
            }
        }
        return true
    }
}
