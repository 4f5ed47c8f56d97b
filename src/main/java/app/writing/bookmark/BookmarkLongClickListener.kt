package app.writing.bookmark

import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.bookmark.BookmarkAdapter

class BookmarkLongClickListener(
    private val owner:BookmarkAdapter.BookmarkViewHolder,
    private val draggingGrabView:View,
    private val itemView:View,
) : View.OnLongClickListener{
    override fun onLongClick(v: View): Boolean {
        // Without a drag listener the long press is not consumed, and the highlight is skipped.
        val dragListener = owner.dragListener?:return false

        // Highlight is set before the drag starts, so it shows even if onItemLongPress returns false.
        draggingGrabView.setBackgroundResource(R.color.color_side_item_long_select)
        return dragListener.onItemLongPress(owner.itemPosition, draggingGrabView)
    }
}
