/*
 * Dispatches side menu row clicks on an action code fixed at construction. Codes 0 to 3 forward
 * cancel, refresh, reset and hide to the layout's listener. Code 4 and every other code ask the
 * listener for the files fragment with a null tab index. Nothing happens when the layout has no
 * listener.
 */
package app.listeners2

import android.view.View
import app.mainui.FragmentType
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout

/**
 * The listener is read from the layout on each click, so it can be swapped or cleared after this
 * object is built.
 */
class SideMenuRowClickListener(@JvmField val menuLayout: SideMenuLayout, @JvmField val action: Int): View.OnClickListener {

    override fun onClick(view: View?) {
        val layout: SideMenuLayout = this.menuLayout
        when (this.action) {
            0 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onCancel()
                }
            }
            1 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onRefresh()
                }
            }
            2 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onReset()
                }
            }
            3 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    listener.onHide()
                }
            }
            // Action 4 and the else branch make the same call, so any code outside 0 to 3,
            // negative ones included, opens the files fragment.
            4 -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_FILES
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
            else -> {
                val listener: FragmentButtonListener? = layout.listener
                if (listener != null) {
                    val fragmentType: FragmentType = FragmentType.FRAGMENT_FILES
                    val tabIndex: Int? = null
                    listener.onItemEvent(fragmentType, tabIndex)
                }
            }
        }
    }

}
