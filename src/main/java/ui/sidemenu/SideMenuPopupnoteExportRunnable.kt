/*
 * Deferred callback for the side-menu click listeners. Type 0 calls onDeletePage, and any other
 * value calls onClose; nothing happens when no listener is set.
 */
package ui.sidemenu

import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuPopupnoteExportRunnable(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                layout.getItemClickListener()?.onDeletePage()
            }
            else -> {
                layout.getItemClickListener()?.onClose()
            }
        }
    }
}
