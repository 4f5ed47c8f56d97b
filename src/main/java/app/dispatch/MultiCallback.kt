/*
 * Builds the right-hand swipe menu for each row of a list whose target is an
 * AudioItemSettingListLayout. It adds three items of equal width and full row height in a fixed
 * order, so their indices 0, 1 and 2 line up with rename, share and delete. The left menu and the
 * row position are not read, so every row gets the same menu.
 */
package app.dispatch

import android.graphics.Color
import android.view.ViewGroup
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem

/**
 * Swipe menu of the audio recordings list: rename, share and delete, in the menu positions 0, 1
 * and 2 that the list's menu click handler (MenuActionHandler) acts on.
 */
class MultiCallback(val kind: Int, val target: Any) : SwipeMenuCreator {
    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        // The cast throws ClassCastException if target is of any other type, so this creator must
        // be built with that layout.
        val layout = target as AudioItemSettingListLayout
        val context = layout.context
        // The dimension is read in pixels and truncated to Int, and all three items share this
        // width.
        val width = context.resources.getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
        // With a null rightMenu, each of the three additions is skipped and nothing is built.
        rightMenu?.addMenuItem(
            SwipeMenuItem(context)
                .setBackground(R.color.color_swipemenu_rename_bg)
                .setImage(R.drawable.ic_swipe_menu_rename)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
        rightMenu?.addMenuItem(
            SwipeMenuItem(context)
                .setBackground(R.color.color_swipemenu_duplicate_bg)
                .setImage(R.drawable.ic_swipe_menu_share)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Only the delete item sets a text colour, white; it is added last, so it sits at index 2.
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
