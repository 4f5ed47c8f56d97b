/*
 * Starts a drag of an audio list row on long press, but only while the adapter is in edit mode and
 * the row has a bound item that accepts the drag.
 */
package app.listeners

import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemAdapter

class AudioItemDragLongClickListener(
    private val controller: AudioItemAdapter,
    private val holder: AudioItemAdapter.AudioItemViewHolder,
    private val grabView: View,
    private val itemView: View
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        val controller = this.controller
        val holder = this.holder
        val grabView = this.grabView

        if (controller.isEditMode) {
            val item = holder.boundItem
            // grabView is passed as both view arguments; true consumes the long press, while false
            // lets the view fall back to its default handling.
            if (item != null && item.onItemDragged(grabView, grabView, holder.getAbsoluteAdapterPosition())) {
                return true
            }
        }

        return false
    }
}
