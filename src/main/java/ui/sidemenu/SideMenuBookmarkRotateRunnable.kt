/*
 * Deferred callback used by the side-menu click listeners. Type 0 calls onAddOutline, and any
 * other value calls onRotatePage, only if a listener is set.
 */
package ui.sidemenu

import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout

class SideMenuBookmarkRotateRunnable(
        val layout: SideNavigationMoreMenuLayout,
        val type: Int
) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                layout.getItemClickListener()?.onAddOutline()
            }
            else -> {
                layout.getItemClickListener()?.onRotatePage()
            }
        }
    }
}
