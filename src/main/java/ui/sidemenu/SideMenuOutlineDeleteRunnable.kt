/*
 * Deferred callback for the side-menu click listeners. Type 0 calls onShowSettings, and any other
 * value calls onOpenWithPopup; nothing happens when no listener is set.
 */
package ui.sidemenu

import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuOutlineDeleteRunnable(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                layout.getItemClickListener()?.onShowSettings()
            }
            else -> {
                layout.getItemClickListener()?.onOpenWithPopup()
            }
        }
    }
}
