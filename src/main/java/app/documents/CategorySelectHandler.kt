package app.documents

import android.view.View
import app.popup.listener.NavigationAdapter

/**
 * Click on a side-navigation item's "more" area: the adapter's listener shows that page's menu by
 * its thumbnail (SideNavigationFragment answers with the activity's page menu).
 */
class CategorySelectHandler(
    private val position: Int,
    private val navItemHolder: NavigationAdapter.NavItemHolder,
    private val adapter: NavigationAdapter
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener?.onThumbnailBound(position, navItemHolder.thumbnail ?: return)
    }
}
