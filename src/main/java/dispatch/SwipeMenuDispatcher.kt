/*
 * Builds the same two right-side swipe buttons for every row of the side outline list, whatever
 * the row position. Both take their width from one dimension and fill the row's height. The left
 * menu stays empty.
 */
package dispatch

import android.graphics.Color
import android.view.ViewGroup
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment

/**
 * Swipe menu of the side outline list: rename (menu position 0) then delete (1), the order its
 * menu click handler expects.
 */
class SwipeMenuDispatcher(val kind: Int, val target: Any) : SwipeMenuCreator {
    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        val fragment = target as SideOutlineFragment
        // A fragment with no context gets no buttons.
        val context = fragment.context ?: return
        // The dimension is cut to whole pixels.
        val width = context.resources.getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
        // Added first, so it sits at menu position 0 (rename).
        rightMenu?.addMenuItem(
            SwipeMenuItem(context)
                .setBackground(R.color.color_swipemenu_rename_bg)
                .setImage(R.drawable.ic_swipe_menu_rename)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Added second, so it sits at menu position 1 (delete).
        rightMenu?.addMenuItem(
            SwipeMenuItem(context)
                .setBackground(R.color.color_swipemenu_delete_bg)
                .setImage(R.drawable.ic_swipe_menu_trash)
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}
