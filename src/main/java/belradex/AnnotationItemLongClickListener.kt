/*
 * Long-click handler that forwards to the holder's clickListener, passing the holder's bound
 * position and the given layout.
 */
package belradex

import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder

class AnnotationItemLongClickListener(
    private val itemHolder: AnnotationViewHolder,
    private val layout: LinearLayout
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        itemHolder.clickListener?.let { dragListener ->
            return dragListener.onItemLongClick(itemHolder.boundPosition, layout)
        }
        // Returning false when no listener is set leaves the long click unconsumed.
        return false
    }
}
