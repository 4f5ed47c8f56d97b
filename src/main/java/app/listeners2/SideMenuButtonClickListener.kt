/*
 * Dispatches side menu button clicks on an action code fixed at construction. Codes 0, 2 and 3
 * forward reset, show and hide to the layout's listener, and 1 switches the layout to the recent
 * tab. Code 4 asks for the my-page fragment, and every other code opens the recent/favorite
 * fragment on the tab currently selected. Every listener call is skipped when the layout has no
 * listener.
 */
package app.listeners2

import android.view.View
import app.mainui.FragmentType
import billing.SharedListHolder
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout

class SideMenuButtonClickListener(@JvmField val menuLayout: SideMenuLayout, @JvmField val action: Int): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout: SideMenuLayout = this.menuLayout
        when (this.action) {
            0 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onReset()
                }
            }
            1 -> {
                // Only the layout's own tab state changes here; no listener is told.
                layout.currentTab = SideMenuLayout.SideMenuTab.RECENT
                layout.updateTabSelection()
            }
            2 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onShow()
                }
            }
            3 -> {
                // Accessed only so that its holder gets initialised
                SharedListHolder.items
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onHide()
                }
            }
            4 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_MYPAGE
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
            else -> {
                // The current tab picks the tab index: RECENT sends (FRAGMENT_RECENT_FAVORITE, 0),
                // FAVORITE sends (FRAGMENT_RECENT_FAVORITE, 1), and any other tab sends nothing.
                val tab: SideMenuLayout.SideMenuTab = layout.currentTab
                // The early return makes the click a no-op when no listener is set.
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
        }
    }

}
