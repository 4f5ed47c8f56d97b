/*
 * Forwards a click on an adapter row to that adapter's listener, using the adapter and row
 * position fixed when the handler is built; kind 0 casts owner to DMCCourseListItemAdapter and any
 * other value to RecommendContentAdapter.
 */
package app.click

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.mypage.RecommendContentAdapter

/**
 * Item click handler for RecyclerView.Adapter inner click listeners.
 * [kind] selects which adapter the listener serves.
 */
class ItemClickHandler(
    private val owner: RecyclerView.Adapter<*>,
    private val position: Int,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val adapter = owner as DMCCourseListItemAdapter
                adapter.selectionListener?.onItemSelected(position, adapter.displayMode)
            }
            else -> {
                val adapter = owner as RecommendContentAdapter
                // Indexes items with the stored position, not the row's current one.
                adapter.onItemClickListener?.setListener(adapter.items[position])
            }
        }
    }
}
