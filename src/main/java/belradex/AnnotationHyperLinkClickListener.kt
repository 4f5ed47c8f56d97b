/*
 * Click handler for a hyperlinked annotation row whose behaviour depends on type. Type 0 notifies
 * the listener of an object link. Any other value asks the listener to open the link and also
 * passes the item's pageIndex. Both branches end by marking the row as selected in the adapter.
 */
package belradex

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationItem

class AnnotationHyperLinkClickListener(
    private val annotationView: AnnotationAdapter,
    private val hyperLinkedItem: AnnotationItem,
    private val position: Int,
    private val itemHolder: AnnotationViewHolder,
    private val selectedPosition: Int,
    private val type: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val manager = annotationView.getPageAnnotationManager()
                val docId = manager?.getDocumentId() ?: return
                // Here a null reference key only skips the notification, and the row is still
                // selected, unlike in the open branch below.
                val refKey = hyperLinkedItem.referenceKey

                if (refKey != null) {
                    annotationView.listener?.notifyObjectLink(docId, position, refKey)
                }

                annotationView.selectHolder(itemHolder)
                annotationView.selectedPosition = selectedPosition
            }
            else -> {
                val manager = annotationView.getPageAnnotationManager()
                val docId = manager?.getDocumentId() ?: return
                // Opening needs both a document id and a reference key, and if either is missing,
                // the click is ignored entirely.
                val refKey = hyperLinkedItem.referenceKey ?: return

                annotationView.listener?.openObjectLink(
                    position,
                    docId,
                    refKey,
                    hyperLinkedItem.pageIndex
                )

                annotationView.selectHolder(itemHolder)
                annotationView.selectedPosition = selectedPosition
            }
        }
    }
}
