/*
 * Listener for a FileItemSelectorLayout shown as a backup confirmation popup. createConfig sizes
 * the popup from dimension resources and sets its title, message and button strings. isDeletable
 * asks DocumentManager.hasLinkedReferences about the selected items. Selection changes go to the
 * layout's backupActionListener for unlinking, and dismissal does nothing.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.util.ArraySet
import android.util.SizeF
import com.belvirix.flexcilnote.edu.R
import app.document.core.DocumentManager
import app.document.core.hasLinkedReferences

class UnlinkReferenceConfirmListener(private val layout: SettingLayout) : FileItemSelectorLayout.FileItemSelectorListener {

    override fun onDismiss() {}
    /**
     * A new config is built on every call, so resource changes such as the popup dimensions are
     * picked up each time.
     */
    override fun createConfig(): FileItemSelectorLayout.FileItemSelectorConfig {
        return FileItemSelectorLayout.FileItemSelectorConfig().apply {
            size = SizeF(
                layout.resources.getDimension(R.dimen.backup_unlinkreference_confirm_popup_width),
                layout.resources.getDimension(R.dimen.backup_unlinkreference_confirm_popup_height)
            )
            titleRes = R.string.setting_backup_title
            messageRes = R.string.warning_msg_backup_unlink_references
            buttonRes = R.string.ok
        }
    }

    /**
     * The answer comes only from hasLinkedReferences on the selected item keys.
     */
    override fun isDeletable(selectedItems: ArraySet<String>): Boolean {
        return DocumentManager.hasLinkedReferences(selectedItems)
    }

    /**
     * If backupActionListener is null, the selection change is dropped.
     */
    override fun onSelectionChanged(selectedItems: Set<String>) {
        layout.backupActionListener?.unlinkReferences(selectedItems)
    }
}
