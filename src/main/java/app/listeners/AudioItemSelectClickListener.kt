/*
 * Handles two audio list layout actions, chosen by actionType: 0 passes the first selected item to
 * the listener, and any other value hides the listener when editing and leaves edit mode.
 */
package app.listeners

import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout

class AudioItemSelectClickListener(
    private val layout: AudioItemSettingListLayout,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View) {

        val layout = layout

        when (actionType) {
            0 -> {
                val adapter = layout.adapter
                // A null adapter or listener, or an empty selection, does nothing; only the first
                // item is forwarded when several are selected.
                adapter?.getSelectedItems()
                    ?.let { selectedItems ->
                        selectedItems.firstOrNull()?.let { item ->
                            layout.listener?.setItem(item)
                        }
                    }
            }
            else -> {
                val adapter = layout.adapter
                // Hide depends on isEditing, but edit mode is turned off and the layout refreshed
                // in every case.
                if (adapter?.isEditing == true) {
                    layout.listener?.hide()
                }
                layout.setEditMode(false)
                layout.refreshLayout()
            }
        }
    }
}
