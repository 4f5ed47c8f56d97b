/*
 * Applies a fixed sort to the layout on click: 0 sorts by MODIFIED_D, and every other value,
 * negatives included, sorts by SIZE_D.
 */
package app.documents

import android.view.View
import com.belvirix.flexcilnote.filemanager.documents.SortFilterBallonLayout
import app.filemanager.option.DocumentSortType

class SortOrderClickListener(private val layout: SortFilterBallonLayout, private val sortOrder: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (sortOrder) {
            0 -> {
                layout.applySort(DocumentSortType.MODIFIED_D)
            }

            else -> {
                layout.applySort(DocumentSortType.SIZE_D)
            }
        }
    }
}
