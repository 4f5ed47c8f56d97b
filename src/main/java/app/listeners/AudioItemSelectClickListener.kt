package app.listeners

import android.view.View
import app.collections.CollectionsHelper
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
                adapter?.getSelectedItems()
                    ?.let { selectedItems ->
                        CollectionsHelper.firstOrNull(selectedItems)?.let { item ->
                            layout.actionListener?.onItemSelected(item)
                        }
                    }
            }
            else -> {
                val adapter = layout.adapter
                // The completion callback fires only if editing was in progress, but edit mode is
                // always turned off.
                if (adapter?.isEditing == true) {
                    layout.actionListener?.onEditingCompleted()
                }
                layout.setEditMode(false)
                layout.refreshLayout()
            }
        }
    }
}
