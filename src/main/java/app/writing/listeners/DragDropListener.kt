package app.writing.listeners

import android.content.ClipData
import android.util.Log
import android.view.DragEvent
import android.view.View

/**
 * Accepts a drag start and a drop; every other drag action is logged as unknown and answered with
 * false.
 */
class DragDropListener: android.view.View.OnDragListener {

    override fun onDrag(view: View, event: DragEvent): Boolean {

        when(event.action) {
            DragEvent.ACTION_DROP -> {
                // Get the dragged data with the content URI transfer.
                val item: ClipData.Item = event.clipData.getItemAt(0)
                // The URI is read but not kept, so a drop has no effect beyond returning true.
                item.uri

                return true
            }
            DragEvent.ACTION_DRAG_STARTED -> {
                return true
            }
            else -> {
                Log.e("DragDrop Example", "Unknown action type received by View.OnDragListener.")
            }
        }
        return false
    }
}
