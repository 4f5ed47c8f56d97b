package listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenToolAdapter

/**
 * Click on a cell of the tool strip; [kind] picks the action. Kind 8 is the extra cell standing
 * for the tools moved out of the strip: it opens the more-tools menu anchored on that cell.
 */
class IndexedClickListener(
    val adapter: PenToolAdapter,
    val kind: Int,
    val holder: PenToolAdapter.PenToolViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            8 -> adapter.listener?.setOverlayLayout(holder.dotContainer)
        }
    }
}
