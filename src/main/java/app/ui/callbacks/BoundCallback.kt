/*
 * Handles a swipe-menu item click on the pen toolbar list. Menu position 0 hides the tool at the
 * adapter position, refreshes the visible and gone adapters from the config, notifies the listener
 * and resets tool modes. Any other position only closes the menu with animation. firstArg and
 * secondArg are cast only inside that branch, so a wrong type fails at click time, not at
 * construction.
 */
package app.ui.callbacks

import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge
import app.settings.ConfigManager
import app.settings.ToolItemConfig

class BoundCallback(val firstArg: Any, val secondArg: Any) : OnItemMenuClickListener {
    override fun onItemClick(bridge: SwipeMenuBridge?, adapterPosition: Int) {
        val defaultValue = PentoolbarManagementLayout.defaultValue
        if (bridge != null) {
            if (bridge.getPosition() == 0) {
                bridge.closeMenu()
                val configItem = firstArg as ToolItemConfig
                val pentoolbarManagementLayout = secondArg as PentoolbarManagementLayout
                // Hiding first means both adapter refreshes read lists that already reflect the
                // change.
                configItem.hideToolItem(adapterPosition)
                var adapter = pentoolbarManagementLayout.visibleAdapter
                if (adapter != null) {
                    adapter.setItems(configItem.getVisibleToolItems())
                }
                adapter = pentoolbarManagementLayout.goneAdapter
                if (adapter != null) {
                    adapter.setItems(configItem.getGoneToolItems())
                }
                val listener = pentoolbarManagementLayout.listener
                if (listener != null) {
                    listener.onPenCountChanged(false)
                }
                ConfigManager.resetToolModes()
            } else {
                bridge.smoothCloseMenu()
            }
        }
    }
}
