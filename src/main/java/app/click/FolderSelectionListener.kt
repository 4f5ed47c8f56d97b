/*
 * Connects the folder picker to the course list. Confirming takes the first folder key, shows it
 * on the folder button and saves it under DMCDestFolderKey in the DMCDestFolder preferences.
 * Cancel does nothing and every selection is accepted.
 */
package app.click

import android.content.Context
import android.util.ArraySet
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout

/** 文件夹选择器回调桥接 */
class FolderSelectionListener(
    private val layout: DMCCourseListLayout
) : FileItemSelectorLayout.SelectionListener {
    override fun getSizeConfig(): FileItemSelectorLayout.SizeConfig? = null
    override fun onCancel() {}
    override fun validateSelection(selected: ArraySet<String>?): Boolean = true
    override fun onSelectionConfirmed(folders: Set<String>) {
        // An empty folder set stores a null key, clearing the saved destination.
        val value = folders.firstOrNull()
        layout.folderSelectButtonLayout?.setSelectedFolder(value)
        val prefs = layout.context.getSharedPreferences("DMCDestFolder", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("DMCDestFolderKey", value)
        editor.apply()
    }
}
