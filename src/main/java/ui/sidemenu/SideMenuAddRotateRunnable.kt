/*
 * Deferred callback posted by the side-menu click listeners. Type 0 calls onRotatePage, and any
 * other value calls onExportPage, if a listener is set.
 */
package ui.sidemenu

import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuAddRotateRunnable(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                layout.getItemClickListener()?.onRotatePage()
            }
            else -> {
                layout.getItemClickListener()?.onExportPage()
            }
        }
    }
}
