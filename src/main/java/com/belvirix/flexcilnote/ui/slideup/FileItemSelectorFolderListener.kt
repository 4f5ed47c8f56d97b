/*
 * On confirm, creates a folder under the first selected key (null when nothing is selected),
 * reloads the selector's list, reveals that key and flags the selector as changed; cancel does
 * nothing.
 */
package com.belvirix.flexcilnote.ui.slideup

import app.document.core.DocumentManager

class FileItemSelectorFolderListener(@JvmField val selectorLayout: FileItemSelectorLayout) : FolderEditLayout.FolderEditListener {

    override fun onConfirm(color: Int, title: String) {
        val adapter = selectorLayout.treeAdapter
        val key = adapter?.selectedKeys?.firstOrNull()
        DocumentManager.createFolder(key, color, title, null, true)

        selectorLayout.refreshList()
        selectorLayout.treeAdapter?.let { it.revealKey(key) }
        selectorLayout.changed = true
    }

    override fun onCancel() {

    }

}
