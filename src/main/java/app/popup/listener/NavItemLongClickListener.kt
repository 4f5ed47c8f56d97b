package app.popup.listener

import android.view.View

// Forwards a long press on a navigation item to the adapter's listener.
class NavItemLongClickListener(
    private val position: Int,
    private val navItemHolder: NavigationAdapter.NavItemHolder,
    private val adapter: NavigationAdapter
) : View.OnLongClickListener {

    /**
     * Returns false when no listener is set so the press is not consumed and default handling
     * still runs.
     */
    override fun onLongClick(v: View?): Boolean {
        val listener = adapter.longClickListener
        return if (listener == null) false
        else {
            val thumbnail = navItemHolder.thumbnail
            listener.onItemLongClick(position, thumbnail)
            true
        }
    }
}
