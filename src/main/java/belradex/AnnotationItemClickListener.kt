/*
 * Click handler for an annotation list row that moves the writing view to the row's page and then
 * marks the row as selected.
 */
package belradex

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder

class AnnotationItemClickListener(
    private val annotationView: AnnotationAdapter,
    private val position: Int,
    private val itemHolder: AnnotationViewHolder,
    private val selectedPosition: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = annotationView.context as? WritingViewActivity
        // This is skipped when the adapter's context is not a WritingViewActivity, but the row is
        // still selected afterwards.
        activity?.moveToPage(position, true, false)

        annotationView.selectHolder(itemHolder)
        annotationView.selectedPosition = selectedPosition
    }
}
