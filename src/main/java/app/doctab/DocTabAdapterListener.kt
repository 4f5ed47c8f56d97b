/*
 * Connects the tab adapter's drag callbacks to a DocTabListViewLayout's recycler view. Starting a
 * drag passes the layout's last recorded touch point; both calls throw if the layout's
 * recyclerView is null.
 */
package app.doctab

import android.view.View
import com.belvirix.flexcilnote.writingView.toolbar.doctabbar.DocTabListViewLayout
import kc.BaseDocTabAdapter

class DocTabAdapterListener(
    val layout: DocTabListViewLayout
) : BaseDocTabAdapter.DragListener {
    override fun startDrag(
        itemView: View,
        id: Long
    ): Boolean {
        return layout.recyclerView!!.startDrag(
            itemView,
            id,
            layout.lastTouchX,
            layout.lastTouchY,
            false
        )
    }

    override fun isDragging(): Boolean {
        return layout.recyclerView!!.isDragging()
    }
}
