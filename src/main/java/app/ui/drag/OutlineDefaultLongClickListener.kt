/*
 * A long-click listener for outline rows that returns false, so it never consumes the long click.
 */
package app.ui.drag

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.outline.OutlineAdapter

class OutlineDefaultLongClickListener(
    val viewHolder: OutlineAdapter.OutlineItemViewHolder
) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        return false
    }
}
