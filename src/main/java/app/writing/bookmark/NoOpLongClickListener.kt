/*
 * A long-click listener that returns false, so the long press is reported as not handled.
 */
package app.writing.bookmark

import android.view.View
import com.belvirix.flexcilnote.writingView.belradex.bookmark.BookmarkAdapter

class NoOpLongClickListener(
    private val owner:BookmarkAdapter.BookmarkViewHolder
) : View.OnLongClickListener{
    override fun onLongClick(v: View): Boolean {
        owner.javaClass
        return false
    }
}
