/*
 * Maps three buttons onto folder layout color selections: index 0 selects 0, index 1 selects 4,
 * and any other index selects 8.
 */
package app.listener

import android.view.View
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout

class FolderEditGravityClickListener(
    private val folderLayout: FolderEditLayout,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                folderLayout.selectColor(0)
            }
            1 -> {
                folderLayout.selectColor(4)
            }
            else -> {
                folderLayout.selectColor(8)
            }
        }
    }
}
