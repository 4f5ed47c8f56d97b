/*
 * Click handler for a sticker row that keeps the adapter's selection in step with the click. In
 * grid view it moves the highlight and reports the click. Otherwise it toggles single selection,
 * tracks the selected row view and position on the adapter, then reports a position to the
 * selection listener.
 */
package app.sticker

import androidx.core.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.ViewType
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackAdapter

class StickerSelectClickListener(
    val adapter: StickerPackAdapter,
    val itemHolder: StickerPackAdapter.StickerViewHolder,
    val position: Int,
    val holder: RecyclerView.ViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        val adapter = this.adapter
        val bindingAdapterPosition = this.position
        if (adapter.viewType == ViewType.VIEWTYPE_GRID.value) {
            adapter.selectedView.let { view ->
                if (view != null) {
                    view.setBackgroundColor(
                        ContextCompat.getColor(adapter.context, R.color.colorTransparent)
                    )
                }
            }
            itemHolder.containerView?.setBackgroundResource(R.drawable.drawable_sticker_recent_select)
            adapter.selectedView = itemHolder.containerView
            adapter.actionListener?.onItemClick(bindingAdapterPosition)
            adapter.selectedPosition = this.position
        } else {
            // Clicking the selected row again deselects it; for example, clicking position 3 twice
            // leaves selectedPosition at -1.
            if (adapter.selectedPosition == bindingAdapterPosition) {
                view.isSelected = false
                adapter.selectedPosition = -1
            } else {
                // Unselects the previous row view so that at most one row stays selected.
                adapter.fallbackSelectedView?.isSelected = false
                view.isSelected = !view.isSelected
                adapter.fallbackSelectedView = view as LinearLayout
                adapter.selectedPosition = bindingAdapterPosition
            }
            val selectionListener = adapter.selectionListener ?: return
            // In search mode the stored selection is reported, which may be -1; otherwise the
            // holder's current adapter position is reported, and that can differ from the bound
            // position.
            val selectedPosition = if (adapter.searchMode) {
                adapter.selectedPosition
            } else {
                this.holder.bindingAdapterPosition
            }
            selectionListener.onItemSelected(selectedPosition)
        }
    }
}
