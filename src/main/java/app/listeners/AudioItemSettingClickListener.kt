/*
 * Handles audio list layout actions by actionType: 0 selects every item while in edit mode, and
 * any other value sends the keys of the selected items to the listener.
 */
package app.listeners

import android.util.ArraySet
import android.view.View
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout

class AudioItemSettingClickListener(
    private val layout: AudioItemSettingListLayout,
    private val actionType: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val layout = layout

        when (actionType) {
            0 -> {
                val adapter = layout.adapter
                if (adapter?.isEditMode == true) {
                    // Clearing first leaves the set holding exactly the current items' keys;
                    // refreshItems then redraws the rows as selected.
                    adapter.selectedKeys.apply {
                        clear()
                        addAll(adapter.audioItems.map { it.audioKey })
                    }
                    adapter.refreshItems()
                    layout.refreshLayout()
                }
            }
            else -> {
                val adapter = layout.adapter
                // Keys go into an ArraySet, so duplicate audio keys collapse into one, and takeIf
                // drops an empty set so the listener is not called.
                adapter?.getSelectedItems()
                    ?.mapTo(ArraySet<String>()) { it.audioKey }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { selectedKeys ->
                        layout.listener?.setSelectedTags(selectedKeys)
                    }
            }
        }
    }
}
