/*
 * Handles two buttons of the audio list settings layout, chosen by actionType: 0 clears the
 * selection while in edit mode, and any other value shows the listener and enters edit mode.
 */
package app.listeners

import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout

class AudioItemEditClickListener(
    private val layout: AudioItemSettingListLayout,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val layout = layout

        when (actionType) {
            0 -> {
                val adapter = layout.adapter
                if (adapter?.isEditMode == true) {
                    // Keys are cleared before refreshItems so rows redraw unselected, and
                    // refreshLayout then updates the layout around the list.
                    adapter.selectedKeys.clear()
                    adapter.refreshItems()
                    layout.refreshLayout()
                }
            }
            else -> {
                layout.listener?.show()
                layout.setEditMode(true)
                layout.refreshLayout()
            }
        }
    }
}
