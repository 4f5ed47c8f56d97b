package belradex

import android.view.View
import android.widget.LinearLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter.AnnotationViewHolder

class AnnotationItemLongClickListener(
    private val itemHolder: AnnotationViewHolder,
    private val layout: LinearLayout
) : View.OnLongClickListener {

    /**
     * Hands the long press to the drag listener; with no drag listener it returns false so the
     * event is not consumed.
     */
    override fun onLongClick(v: View): Boolean {
        itemHolder.dragListener?.let { dragListener ->
            return dragListener.onLongPress(itemHolder.dragPosition, layout)
        }
        return false
    }
}
