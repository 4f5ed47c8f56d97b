/*
 * Turns a swipe-menu button tap on a bookmark or outline row into an action queued on an anchor
 * view. The menu is closed first, then the chosen runnable is posted on the view's queue, either
 * at once or after a delay. Taps on menu positions other than 0 and 1 are ignored, as are null
 * menus.
 */
package app.writing.bookmark

import android.view.View
import app.click.ViewActionRunnable
import app.dispatch2.OffsetRunnable
import app.listeners.DelayedActionRunnable
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment

/**
 * Shared handler for swipe-menu item clicks and critical-section callbacks;
 * `kind` selects which behavior runs.
 */
class MenuClickDispatcher(
    private val anchorView: Any?,
    private val kind: Int,
    private val panel: Any?,
) : OnItemMenuClickListener {

    /**
     * Kind 0 casts panel to SideBookmarkFragment, any other kind to SideOutlineFragment;
     * anchorView must be a View in both.
     */
    override fun onItemClick(menu: SwipeMenuBridge?, position: Int) {
        when (kind) {
            0 -> {
                val view = anchorView as View
                val fragment = panel as SideBookmarkFragment
                // With no bridge there is no menu to close, so the tap does nothing.
                if (menu != null) {
                    when (menu.position) {
                        0 -> {
                            // The menu starts closing first; the action is only queued, so it runs
                            // after this handler has returned.
                            menu.smoothCloseMenu()
                            // Kind 0 inside BookmarkDelayRunnable selects its rename call, with
                            // the row position passed through unchanged.
                            view.post(BookmarkDelayRunnable(fragment, position, 0))
                        }
                        1 -> {
                            menu.smoothCloseMenu()
                            // The second button waits 600 ms before its action runs, while the
                            // rename action above is posted with no delay.
                            view.postDelayed(DelayedActionRunnable(position, 3, fragment), 600L)
                        }
                    }
                }
            }
            else -> {
                val view = anchorView as View
                val fragment = panel as SideOutlineFragment
                if (menu != null) {
                    when (menu.position) {
                        0 -> {
                            menu.smoothCloseMenu()
                            // The outline path mirrors the bookmark path: close the menu, then
                            // post an immediate action for button 0.
                            view.post(ViewActionRunnable(position, 3, fragment))
                        }
                        1 -> {
                            menu.smoothCloseMenu()
                            // The outline's second button waits only 200 ms, against 600 ms on the
                            // bookmark path.
                            view.postDelayed(OffsetRunnable(position, 6, fragment), 200L)
                        }
                    }
                }
            }
        }
    }
}
