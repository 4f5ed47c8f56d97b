/*
 * On a long press of an outline row, it collapses the row's node if that node is expanded. It then
 * asks the item listener to start a drag with the grab view. If the listener accepts, it clears
 * the background of the row's mapped view and records that view with its position as the adapter's
 * selected pair.
 */
package app.ui.drag

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.outline.OutlineAdapter

class OutlineItemLongClickListener(
    val draggingGrabView: View,
    val itemView: View,
    val viewHolder: OutlineAdapter.OutlineItemViewHolder,
    val adapter: OutlineAdapter
) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        // Without an item listener, the long click is not consumed.
        val itemListener = viewHolder.itemListener ?: return false
        val adapterPos = viewHolder.getAbsoluteAdapterPosition()
        val outlineNode = adapter.tree.nodeAt(adapterPos)
        if (outlineNode != null) {
            val nodePos = adapter.tree.indexOfNode(outlineNode)
            if (outlineNode.expanded) {
                adapter.tree.collapseAt(nodePos)
                adapter.notifyDataSetChanged()
            }
        }
        // A refusal here leaves the row without any selection state.
        if (!itemListener.onItemLongPress(adapterPos, draggingGrabView)) {
            return false
        }
        val absPos = viewHolder.getAbsoluteAdapterPosition()
        val existingView = adapter.viewMap.get(absPos)
        if (existingView != null) {
            // A resource id of 0 removes the view's background.
            existingView.setBackgroundResource(0)
            adapter.selectedPair = Pair(existingView, viewHolder.getAbsoluteAdapterPosition())
        }
        return true
    }
}
