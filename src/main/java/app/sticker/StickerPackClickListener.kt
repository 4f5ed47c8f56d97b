/*
 * Click handler for one sticker pack row. In grid view it moves the highlight to this row and
 * reports the click; otherwise it reports a selection. Either way it stores the position on the
 * adapter.
 */
package app.sticker

import androidx.core.content.ContextCompat
import android.view.View
import app.callbacks2.ViewType
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackAdapter

class StickerPackClickListener(
    val adapter: StickerPackAdapter,
    val itemHolder: StickerPackAdapter.StickerViewHolder,
    val position: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (adapter.viewType == ViewType.VIEWTYPE_GRID.value) {
            // Clears the old highlight before this row becomes adapter.selectedView.
            adapter.selectedView.let { view ->
                if (view != null) {
                    view.setBackgroundColor(
                        ContextCompat.getColor(adapter.context, R.color.colorTransparent)
                    )
                }
            }
            itemHolder.containerView?.setBackgroundResource(R.drawable.drawable_sticker_recent_select)
            adapter.selectedView = itemHolder.containerView
            adapter.actionListener?.onItemClick(position)
        } else {
            // A position of -1 is not reported, but it is still stored below.
            if (position != -1) {
                adapter.selectionListener?.onItemSelected(position)
            }
        }
        adapter.selectedPosition = position
    }
}
