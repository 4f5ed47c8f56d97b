/*
 * Click handler for a section header that flips the section's entry in the adapter's
 * expandedStates. It asks the page annotation manager to update annotation visibility for the
 * section's page key, swaps the masking-all icon, and stores the new state.
 */
package belradex

import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.SectionViewHolder

class AnnotationSectionToggleListener(
    private val annotationView: AnnotationAdapter,
    private val position: Int,
    private val sectionPageKey: String,
    private val holder: SectionViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        val contain = annotationView.expandedStates.get(position)
        
        val manager = annotationView.getPageAnnotationManager()
        
        // Only an explicit false counts as collapsed, so a true or null entry takes the else
        // branch and stores false.
        if (contain == false) {
            manager?.updateAnnotationVisibility(sectionPageKey, position, true)
            
            holder.maskingAllControl?.setImageResource(R.drawable.ic_masking_all_deopen)
            annotationView.expandedStates.replace(position, true)
        } else {
            manager?.updateAnnotationVisibility(sectionPageKey, position, false)
            
            holder.maskingAllControl?.setImageResource(R.drawable.ic_masking_all_open)
            annotationView.expandedStates.replace(position, false)
        }
    }
}
