/*
 * Shows and remembers the folder picked as a destination. setSelectedFolder accepts a key only
 * when DocumentManager resolves it to a directory. Otherwise the key is cleared and the label
 * falls back to the documents string.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R

class FolderSelectButtonLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var selectedFolderKey: String? = null
    private var folderNameView: TextView? = null
    val curSelectedFolderFileItemKey: String?
        get() {
            return selectedFolderKey
        }

    fun setSelectedFolder(fileItemKey: String?) {
        var validFolder = false
        var folderName: String? = null
        fileItemKey?.run {
            DocumentManager.findFileItem(fileItemKey, true)?.run {
                if (isDirectory()) {
                    validFolder = true
                    folderName = name
                }
            }
        }

        // A null key, an unresolved key and a key naming a plain file all take the fallback
        // branch.
        if (fileItemKey != null && validFolder) {
            selectedFolderKey = fileItemKey
            folderNameView?.text = folderName
        } else {
            selectedFolderKey = null
            folderNameView?.text = context.getString(R.string.documents)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // If the id is missing or is not a TextView this stays null, and label updates become
        // no-ops while the key is still stored.
        folderNameView = findViewById<View>(R.id.id_folder_name) as? TextView
    }
}
