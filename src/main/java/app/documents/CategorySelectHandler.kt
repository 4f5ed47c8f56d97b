package app.documents

import android.view.View
import app.popup.listener.NavigationAdapter

/**
 * Click on a side-navigation item's "more" area: hands the item's thumbnail to the adapter's
 * listener, whose onThumbnailBound shows the page's menu by it.
 */
class CategorySelectHandler(
    private val position: Int,
    private val navItemHolder: NavigationAdapter.NavItemHolder,
    private val adapter: NavigationAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val thumbnail = navItemHolder.thumbnail ?: return
        adapter.listener?.onThumbnailBound(position, thumbnail)
    }
}
