/*
 * Dispatches side menu tap clicks on an action code fixed at construction. Code 0 asks the
 * layout's listener to refresh, 1 opens the recent/favorite fragment on the tab currently
 * selected, and 2 cancels. Code 3 and every other code open the trash fragment with a null tab
 * index. With no listener attached, each branch does nothing.
 */
package app.listeners2

import android.view.View
import app.mainui.FragmentType
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout

class SideMenuTapListener(@JvmField val menuLayout: SideMenuLayout, @JvmField val action: Int): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout: SideMenuLayout = this.menuLayout
        when (this.action) {
            0 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onRefresh()
                }
            }
            1 -> {
                // The tab is read at click time: RECENT maps to tab index 0, FAVORITE to 1, and
                // any other tab sends no event.
                val tab: SideMenuLayout.SideMenuTab = layout.currentTab
                val listener: FragmentButtonListener = layout.listener ?: return
                when (tab) {
                    SideMenuLayout.SideMenuTab.RECENT -> {
                        val fragmentType: FragmentType = FragmentType.FRAGMENT_RECENT_FAVORITE
                        val tabIndex: Int = 0
                        listener.onItemEvent(fragmentType, tabIndex)
                    }
                    SideMenuLayout.SideMenuTab.FAVORITE -> {
                        val fragmentType: FragmentType = FragmentType.FRAGMENT_RECENT_FAVORITE
                        val tabIndex: Int = 1
                        listener.onItemEvent(fragmentType, tabIndex)
                    }
                    else -> {}
                }
            }
            2 -> {
                val listener: FragmentButtonListener? = layout.listener
                // The ?. call does the same null check that the other branches spell out.
                listener?.onCancel()
            }
            // Action 3 and the else branch are identical, so codes such as 7 or -1 also open the
            // trash.
            3 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_TRASH
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
            else -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_TRASH
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
        }
    }

}
