/*
 * Builds the right-side swipe buttons for three kinds of list owner and closes the developer menu,
 * all through one shared `target`. In `onCreateMenu`, `menuType` decides which owner type `target`
 * is cast to and which buttons are made. The row type or search state is read first, then items
 * are appended to `rightMenu` in display order. Every other member casts `target` to its own
 * framework type, so an instance works only for the callbacks that match the object it was built
 * with.
 */
package app.menu

import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.amplifyframework.devmenu.DeveloperMenu
import com.amplifyframework.devmenu.DeveloperMenuActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.NavFilesAdapter
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerSettingLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import app.sticker.StickerProviderHolder

/**
 * Callback target shared by several listeners; where one callback serves several owners,
 * [menuType] selects how [target] is treated.
 */
class MenuActionDispatcher(
    val menuType: Int,
    val target: Any,
) : DeveloperMenu.HideAction, SwipeMenuCreator {

    /**
     * Reads the value from `ViewConfiguration` on each access and throws ClassCastException if
     * `target` is another type.
     */
    val maxFlingVelocity: Any
        get() = (target as ViewConfiguration).scaledMaximumFlingVelocity

    fun beginDatabaseTransaction(): Any? {
        val db = target as SQLiteDatabase
        db.beginTransaction()
        return null
    }

    /**
     * Finishing the activity is the whole hide action, so the menu goes away together with its
     * screen.
     */
    override fun hideDeveloperMenu() {
        (target as DeveloperMenuActivity).finish()
    }

    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        // A value of 5 selects the PDF files navigation layout and 6 selects the sticker settings
        // layout. Any other value falls through to the annotation side-menu fragment, so a
        // mismatched `target` fails at that branch's cast.
        if (menuType == 5) {
            val layout = target as PDFFilesNavigationLayout
            // `toInt` truncates the pixel dimension, so 72.6 px becomes a button width of 72.
            val width = layout.context.resources
                .getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
            // With no adapter the type counts as 0, which is then compared with the TITLE value
            // like any real type.
            val type = layout.adapter?.getItemViewType(position) ?: 0
            // Title rows return before anything is added, so they open no swipe menu at all.
            if (type == NavFilesAdapter.ItemType.TITLE.value) return
            val rename = SwipeMenuItem(layout.context)
                .setBackground(R.color.color_swipemenu_rename_bg)
                .setImage(R.drawable.ic_swipe_menu_rename)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            // `rightMenu!!` throws if the listener passes null. Buttons show in the order they are
            // added, so a file row gets rename, duplicate and delete, and other non-title rows get
            // only rename and delete.
            rightMenu!!.addMenuItem(rename)
            if (type == NavFilesAdapter.ItemType.FILE_ITEM.value) {
                val duplicate = SwipeMenuItem(layout.context)
                    .setBackground(R.color.color_swipemenu_duplicate_bg)
                    .setImage(R.drawable.ic_swipe_menu_duplicate)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                rightMenu.addMenuItem(duplicate)
            }
            val delete = SwipeMenuItem(layout.context)
                .setBackground(R.color.color_swipemenu_delete_bg)
                .setImage(R.drawable.ic_swipe_menu_trash)
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu.addMenuItem(delete)
        } else if (menuType == 6) {
            val layout = target as StickerSettingLayout
            // A missing adapter counts as not searching, and while in search mode no buttons are
            // built.
            val inSearch = layout.recentAdapter?.searchMode ?: false
            if (inSearch) return
            val width = layout.context.resources
                .getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
            // The type comes from the adapter's `viewType`, not from `position`, and a missing
            // adapter counts as 0.
            if ((layout.recentAdapter?.viewType ?: 0) == NavFilesAdapter.ItemType.TITLE.value) return
            // The rename item keeps its slot but gets no width when renaming is not allowed.
            val favorite = if (StickerProviderHolder().stickerAdapter.canRename(position)) {
                SwipeMenuItem(layout.context)
                    .setBackground(R.color.color_swipemenu_rename_bg)
                    .setImage(R.drawable.ic_swipe_menu_rename)
                    .setWidth(width)
            } else {
                SwipeMenuItem(layout.context)
                    .setBackground(R.color.color_swipemenu_rename_bg)
                    .setImage(R.drawable.ic_swipe_menu_rename)
                    .setWidth(0)
            }
            // Height is set after the branch so that both the full-width and the zero-width rename
            // item get it.
            favorite.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            // Adding the rename item even at zero width keeps delete in the second slot for every
            // row.
            rightMenu!!.addMenuItem(favorite)
            val delete = SwipeMenuItem(layout.context)
                .setBackground(R.color.color_swipemenu_delete_bg)
                .setImage(R.drawable.ic_swipe_menu_trash)
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            rightMenu.addMenuItem(delete)
        } else {
            val fragment = target as AnnotationSidemenuFragment
            // A fragment without a context yields null resources, and then no button is added for
            // the row.
            val resources = fragment.context?.resources
            if (resources != null) {
                val width = resources
                    .getDimension(R.dimen.sidemenu_linkedannotation_menuitem_width).toInt()
                val delete = SwipeMenuItem(fragment.context)
                    .setBackground(R.color.color_swipemenu_delete_bg)
                    .setImage(R.drawable.ic_swipe_menu_trash)
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                rightMenu!!.addMenuItem(delete)
            }
        }
    }
}
