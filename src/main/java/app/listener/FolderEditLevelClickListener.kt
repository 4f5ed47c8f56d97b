/*
 * Maps two buttons onto folder layout color selections: index 0 selects 3, and every other index,
 * including negatives, selects 7.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout

/**
 * The index is fixed at construction, so each button needs its own instance.
 */
class FolderEditLevelClickListener(
    private val folderLayout: FolderEditLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                folderLayout.selectColor(3)
            }
            else -> {
                folderLayout.selectColor(7)
            }
        }
    }
}
