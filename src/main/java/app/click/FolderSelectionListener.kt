package app.click

import android.content.Context
import android.util.ArraySet
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout

/** 文件夹选择器回调桥接 */
class FolderSelectionListener(
    private val layout: DMCCourseListLayout
) : FileItemSelectorLayout.FileItemSelectorListener {
    override fun getPanelConfig() = null
    override fun clearSelection() {}
    override fun canSelect(selected: ArraySet<*>?): Boolean = true
    override fun saveFolderSelection(folders: MutableSet<String>?) {
        // A null folder set stores a null key, clearing the saved destination.
        val value = folders?.firstOrNull()
        layout.folderSelectButtonLayout?.setCurSelectedFolderFileItemKey(value)
        val prefs = layout.context.getSharedPreferences("DMCDestFolder", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("DMCDestFolderKey", value)
        // apply() writes in the background; the button already reflects the choice.
        editor.apply()
    }
}
