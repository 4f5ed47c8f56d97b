/*
 * Routes one click to one of three behaviours chosen by mode. For each mode, owner, payload and
 * holder are cast with unchecked `as` to the types that mode expects, so a mismatched combination
 * throws ClassCastException when clicked. Mode 0 toggles a file row in a navigation adapter's
 * selection, or opens the file. Mode 1 shows progress and fires the popup's confirm button. Any
 * other mode updates the selection in a file tree adapter and then notifies that adapter's change
 * listener.
 */
package app.braronor.callbacks

import android.view.View
import android.widget.NumberPicker
import app.fileitem.FileItem
import app.pdf.session.CacheRegistry
import com.belvirix.flexcilnote.pdfNavigation.NavFilesAdapter
import com.belvirix.flexcilnote.ui.modalpopup.TimePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemTreeAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A multi-purpose click listener that handles different types of interaction based on the provided mode.
 * Supports item selection, confirmation popups, and tree view interactions.
 */
class MultiActionClickListener(
    private val mode: Int,
    private val owner: Any,
    private val payload: Any,
    private val holder: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Mode 0: File Item Click (NavFilesAdapter)
                val adapter = owner as NavFilesAdapter
                val item = payload as FileItem
                val itemHolder = holder as NavFilesAdapter.FileItemViewHolder

                val accessor = adapter.listener
                // In selection mode, the item's key is toggled in selectedKeys and the row's
                // selection view is set to match. Otherwise the key goes to onItemSelected, and a
                // null listener makes the click do nothing.
                if (accessor != null && accessor.isSelectionMode()) {
                    if (adapter.selectedKeys.contains(item.getKey())) {
                        itemHolder.selectionView?.isSelected = false
                        adapter.selectedKeys.remove(item.getKey())
                    } else {
                        itemHolder.selectionView?.isSelected = true
                        adapter.selectedKeys.add(item.getKey())
                    }
                    accessor.onSelectionChanged()
                } else {
                    accessor?.onItemSelected(item.getKey())
                }
            }
            1 -> {
                // Mode 1: Time Picker Confirm (TimePickerConfirmPopupContentsLayout)
                val mainView = owner as TimePickerConfirmPopupContentsLayout
                val pickerHour = payload as NumberPicker
                val pickerMinute = holder as NumberPicker

                // The progress bar is made visible before the synchronous performClick, so it is
                // already showing while the confirm action runs.
                mainView.progressBar?.visibility = View.VISIBLE
                // The save is the layout's own confirm action, which reads the same two pickers.
                mainView.findViewById<View>(com.belvirix.flexcilnote.edu.R.id.id_confirm)?.performClick()
            }
            else -> {
                // Mode else: FileItem Tree View Click (FileItemTreeAdapter)
                val adapter = owner as FileItemTreeAdapter
                val data = payload as FileItemTreeAdapter.TreeNodeData?
                val treeHolder = holder as FileItemTreeAdapter.FileItemHolder
                var selected = true

                // isFile is true only when data is non-null and checked. key is read only when
                // isFile is false, so it is null for the isFile case, and a null data also gives a
                // null key and fileItem.
                val isFile = data != null && data.checked
                val key = if (!isFile) data?.item?.getKey() else null
                val fileItem = data?.item

                // With selectionEnabled the selection is reduced to exactly this one key, which is
                // null when data is null or isFile is true.
                if (adapter.selectionEnabled) {
                    adapter.selectedKeys.clear()
                    adapter.refreshSelectionStates()
                    adapter.selectedKeys.add(key)
                } else if (!isFile) {
                    // A first click selects the item's whole subtree; a click on an already
                    // selected key clears that subtree and marks the row unselected.
                    val isCurrentlySelected = adapter.isKeySelected(key)
                    if (!isCurrentlySelected) {
                        adapter.setSubtreeSelected(fileItem, true)
                        adapter.refreshSelectionStates()
                    } else {
                        adapter.setSubtreeSelected(fileItem, false)
                        adapter.refreshSelectionStates()
                        selected = false
                    }
                } else {
                    // This branch tests the null key. If it is not selected, the selection is
                    // rebuilt from the null subtree plus each item in CacheRegistry.fileItems. If
                    // it is selected, the selection is emptied.
                    if (!adapter.isKeySelected(null)) {
                        adapter.selectedKeys.clear()
                        adapter.setSubtreeSelected(null, true)
                        val cachedKeys = CacheRegistry.fileItems
                        val iterator = cachedKeys.iterator()
                        while (iterator.hasNext()) {
                            adapter.setSubtreeSelected(iterator.next(), true)
                        }
                        adapter.refreshSelectionStates()
                    } else {
                        adapter.selectedKeys.clear()
                        adapter.refreshSelectionStates()
                        selected = false
                    }
                }

                // Only this row's selected state is set directly; other rows are updated by
                // refreshSelectionStates. In the selectionEnabled branch, selected stays true.
                treeHolder.itemView.isSelected = selected
                adapter.changeListener?.onUpdate()
            }
        }
    }
}
