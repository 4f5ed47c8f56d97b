/*
 * Click handler for a hyperlinked annotation row. It sends the item's reference key as an object
 * link for the current document and position, then marks the row as selected in the adapter.
 */
package belradex

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationItem

class AnnotationHyperLinkActionListener(
    private val annotationView: AnnotationAdapter,
    private val hyperLinkedItem: AnnotationItem,
    private val position: Int,
    private val itemHolder: AnnotationViewHolder,
    private val selectedPosition: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val manager = annotationView.getPageAnnotationManager()
        val docId = manager?.getDocumentId() ?: return
        // A missing reference key also ends the click early, leaving the previous selection in
        // place.
        val refKey = hyperLinkedItem.referenceKey ?: return

        annotationView.listener?.notifyObjectLink(docId, position, refKey)

        annotationView.selectHolder(itemHolder)
        annotationView.selectedPosition = selectedPosition
    }
}
