/*
 * Links a PenButtonListView to the adapter's drag hooks. canDrag asks the list's recycler view
 * whether dragging is enabled. onDragStart starts an item drag at the list's last touch point,
 * except while u_2.g is true: then it starts none, gives the current dragging listener a
 * DataChangeNotifier, and returns true.
 */
package app.drawing3

import android.view.View

import androidx.appcompat.app.u_2

import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView

import common.ActionCallback
import kc.BaseDocTabAdapter

class PenToolDragListener(private val listView: PenButtonListView) : BaseDocTabAdapter.DragCallback {

    override fun canDrag(): Boolean {
        val itemRecyclerView: DragItemRecyclerView = listView.itemRecyclerView!!
        return itemRecyclerView.isDragEnabled()
    }

    override fun onDragStart(targetView: View, id: Long): Boolean {
        val buttonListView = listView
        if (u_2.g) {
            val currentDraggingListener = buttonListView.penToolDraggingListener
            if (currentDraggingListener != null) {
                currentDraggingListener.setAdapterListener(DataChangeNotifier(buttonListView))
            }
            return true
        }
        val itemRecyclerView: DragItemRecyclerView = buttonListView.itemRecyclerView!!
        return itemRecyclerView.startItemDrag(targetView, id, buttonListView.touchX, buttonListView.touchY, true)
    }

    class DataChangeNotifier(private val listView: PenButtonListView) : ActionCallback {
        /**
         * When the action finishes, rebinds every pen item from the adapter's data; if the adapter
         * is null, nothing happens.
         */
        override fun onFinished() {
            listView.itemListAdapter?.notifyDataSetChanged()
        }
    }
}
