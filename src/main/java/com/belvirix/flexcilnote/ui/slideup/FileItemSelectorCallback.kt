/*
 * Answers the file item selector's questions for one settings popup: whether a selection is
 * allowed, which size and texts the popup uses, and what happens when the selection changes. The
 * popup size and texts come from the backup unlink-reference resources. Selection changes are
 * passed to the container's sync callback. Cancelling does nothing.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.util.ArraySet
import android.util.SizeF
import app.document.core.DocumentManager
import app.document.core.canSelect
import com.belvirix.flexcilnote.edu.R

class FileItemSelectorCallback(
    private val container: SettingCompactContainer
) : FileItemSelectorLayout.FileItemSelectorListener {

    override fun onCancel() {
    }

    override fun canSelect(selected: ArraySet<*>?): Boolean {
        // A null answer from DocumentManager counts as selectable, so only an explicit false
        // blocks the selection.
        return DocumentManager.canSelect(selected) != false
    }

    override fun config(): FileItemSelectorLayout.FileItemSelectorConfig {
        val config = FileItemSelectorLayout.FileItemSelectorConfig()
        // getDimension returns pixels, so the popup size follows the device density.
        val size = SizeF(
            this.container.getResources().getDimension(R.dimen.backup_unlinkreference_confirm_popup_width),
            this.container.getResources().getDimension(R.dimen.backup_unlinkreference_confirm_popup_height)
        )
        config.size = size
        config.titleRes = R.string.setting_backup_title
        config.messageRes = R.string.warning_msg_backup_unlink_references
        config.confirmRes = R.string.ok
        return config
    }

    override fun onSelectionChanged(selected: Set<String>) {
        val callback = this.container.getSettingSyncCallback()
        // If no sync callback is set, the change is dropped without notice.
        if (callback != null) {
            callback.hasChanges(selected)
        }
    }
}
