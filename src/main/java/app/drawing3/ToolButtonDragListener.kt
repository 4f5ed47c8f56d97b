/*
 * Answers drag requests from a tool button list, either starting a drag on its item recycler view
 * or handing the drag listener a callback that refreshes the list adapter.
 */
package app.drawing3

import android.view.View
import androidx.appcompat.app.u_2
import com.belvirix.flexcilnote.writingView.toolbar.pentool.ToolButtonListView
import common.ActionCallback
import kc.BaseDocTabAdapter

class ToolButtonDragListener(toolButtonListView: ToolButtonListView) : BaseDocTabAdapter.DragCallback {

    private val tbListView = toolButtonListView

    override fun startDrag(view: View, position: Long): Boolean {

        // When u_2.g is set no drag starts here, yet true is still returned.
        if(u_2.g) {

            tbListView.toolDraggingListener?.setAdapterListener(ToolButtonAdapterRefresher(tbListView))

        } else {

            // Passes the touch point last stored on the list view.
            return tbListView.itemRecyclerView!!.startDragAt(
                view,
                position,
                tbListView.touchX,
                tbListView.touchY,
                true
            )
        }

        return true
    }

    override fun canDrag(): Boolean {
        return tbListView.itemRecyclerView!!.canStartDrag()
    }

    class ToolButtonAdapterRefresher(toolButtonListView: ToolButtonListView) : ActionCallback {

        private val tbListView = toolButtonListView

        override fun onFinished() {

            tbListView.itemListAdapter?.notifyDataSetChanged()
        }
    }
}
