package dispatch

import android.view.ViewGroup
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem

/**
 * Swipe menu of the pen toolbar's visible tool list: one item (menu position 0), which moves the
 * tool to the hidden list, as the list's menu click handler expects.
 */
class SwipeMenuFactory(val kind: Int, val layout: PentoolbarManagementLayout) : SwipeMenuCreator {
    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        val context = layout.context
        val width = context.resources.getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
        rightMenu?.addMenuItem(
            SwipeMenuItem(context)
                .setBackground(R.color.color_swipemenu_delete_bg)
                .setImage(R.drawable.ic_swipe_menu_trash)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}
