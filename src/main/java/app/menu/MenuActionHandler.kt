/*
 * Serves as swipe-menu builder, menu-click listener and OkHttp event-listener factory, with a
 * fling-speed getter. Each member casts `target` to the one type it needs, so an instance is
 * usable only in the role that matches its `target`. `onCreateMenu` gives each bookmark row a
 * rename button and a delete button. `onItemClick` closes the open menu and posts a task for the
 * chosen audio item onto the audio list layout.
 */
package app.menu

import android.graphics.Color
import android.util.Log
import android.view.ViewConfiguration
import android.view.ViewGroup
import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import app.dispatch2.DispatchTask
import okhttp3.Call
import okhttp3.EventListener
import app.dispatch.TaskRunnable

/**
 * Callback target shared by several listeners; each callback casts [target] to the type it works on.
 */
class MenuActionHandler(
    menuType: Int,
    val target: Any,
) : OnItemMenuClickListener, SwipeMenuCreator,
    EventListener.Factory {

    /**
     * Reads `ViewConfiguration` on each access and throws if `target` is another type.
     */
    val minFlingVelocity: Any
        get() = (target as ViewConfiguration).scaledMinimumFlingVelocity

    // Every call gets the same listener, as EventListener.Factory { listener } would give.
    override fun create(call: Call): EventListener = target as EventListener

    /**
     * Every row gets the same two buttons whatever its position: rename first, then delete.
     */
    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        val fragment = target as SideBookmarkFragment
        // `requireContext` throws if the fragment is detached, while the items below take the
        // nullable `context`.
        val width = fragment.requireContext().resources
            .getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
        val rename = SwipeMenuItem(fragment.context)
            .setBackground(R.color.color_swipemenu_rename_bg)
            .setImage(R.drawable.ic_swipe_menu_rename)
            .setWidth(width)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        rightMenu!!.addMenuItem(rename)
        val delete = SwipeMenuItem(fragment.context)
            .setBackground(R.color.color_swipemenu_delete_bg)
            .setImage(R.drawable.ic_swipe_menu_trash)
            .setTextColor(Color.WHITE)
            .setWidth(width)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        rightMenu.addMenuItem(delete)
    }

    override fun onItemClick(menuBridge: SwipeMenuBridge?, direction: Int) {
        val layout = target as AudioItemSettingListLayout
        // A null bridge returns before any menu is closed.
        if (menuBridge == null) {
            return
        }
        val position = menuBridge.position
        val adapter = layout.adapter
        // `getOrNull` gives null for an index out of range, and then the menu still closes but no
        // task is posted.
        val audioItem: AudioBookmarkSync? = if (adapter != null) {
            adapter.audioItems.getOrNull(direction) as AudioBookmarkSync?
        } else null
        // Only menu positions 0, 1 and 2 act, and any other position leaves the menu open.
        when (position) {
            0 -> {
                menuBridge.smoothCloseMenu()
                // This task is posted to run at once, while positions 1 and 2 post theirs with a
                // 200 ms delay after the close starts.
                audioItem?.let { layout.post(TaskRunnable(layout, 6, it)) }
            }
            1 -> {
                menuBridge.smoothCloseMenu()
                audioItem?.let { layout.postDelayed(androidx.appcompat.app.TargetTaskRunnable(layout, 14, it), 200L) }
            }
            2 -> {
                menuBridge.smoothCloseMenu()
                audioItem?.let { layout.postDelayed(DispatchTask(layout, 10, it), 200L) }
            }
        }
    }
}
