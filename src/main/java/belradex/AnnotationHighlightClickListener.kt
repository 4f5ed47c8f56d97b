/*
 * Click handler for a highlight row in the annotation list. It reports the highlight's key as an
 * object link for the current document and position, then marks the row as selected in the
 * adapter.
 */
package belradex

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder
import annotation.InkAnnotation as HighlightInfo

class AnnotationHighlightClickListener(
    private val annotationView: AnnotationAdapter,
    private val position: Int,
    private val highlightInfo: HighlightInfo,
    private val itemHolder: AnnotationViewHolder,
    private val selectedPosition: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val manager = annotationView.getPageAnnotationManager()
        // Without a page annotation manager or a document id, the click does nothing, not even the
        // selection.
        val docId = manager?.getDocumentId() ?: return

        annotationView.listener?.notifyObjectLink(docId, position, highlightInfo.key)

        annotationView.selectHolder(itemHolder)
        annotationView.selectedPosition = selectedPosition
    }
}
