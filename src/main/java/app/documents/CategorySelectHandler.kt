package app.documents

import android.view.View
import app.popup.listener.NavigationAdapter

/**
 * Click on a side-navigation item's "more" area: opens the same page menu a long press on the
 * item opens (see NavItemLongClickListener).
 */
class CategorySelectHandler(
    private val position: Int,
    private val navItemHolder: NavigationAdapter.NavItemHolder,
    private val adapter: NavigationAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.longClickListener?.onItemLongClick(position, navItemHolder.thumbnail)
    }
}
