/*
 * Maps two buttons onto folder layout color selections: index 0 selects 1, and every other index,
 * including negatives, selects 5.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout

/**
 * The index is fixed at construction, so each button needs its own instance.
 */
class FolderEditModeClickListener(
    private val folderLayout: FolderEditLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                folderLayout.selectColor(1)
            }
            else -> {
                folderLayout.selectColor(5)
            }
        }
    }
}
