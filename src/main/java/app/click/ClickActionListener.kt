/*
 * Routes a click to a handler chosen by the integer actionId fixed at construction. Each branch
 * casts target and argument to the types it expects, so a listener built with mismatched objects
 * throws ClassCastException on the first tap rather than at creation. Most branches forward a key,
 * item or on-screen rectangle to a nullable listener held by the target, and do nothing when that
 * listener is null. Any id outside 0 to 9 falls to the final branch, which reads pen color values.
 */
package app.click

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import app.callbacks2.SectionAdapter
import app.callbacks2.SectionItem
import app.control.ViewMetrics
import app.filemanager.option.ViewMode
import app.dmc.MyCourseListResponse
import app.documents.BallonMenuItemListener
import app.documents.DocsGridListItemAdapter
import app.documents.DocumentsFragment
import app.fileitem.FileItem
import app.settings.ConfigManager
import app.writing.listeners.DocTabCallback
import ui.balloon.BalloonMenuView
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.ballonpopup.menu.BallonMenuAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.menu.BallonMenuContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.menu.DefaultBallonPopupCheckableMenuContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.popupnote.PopupNoteDocAdapter
import com.belvirix.flexcilnote.writingView.WritingFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.BookmarkAdapter
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPenColorEditMenuLayout
import doctab.RecentDocAdapter
import java.lang.ref.WeakReference

class ClickActionListener(val target: Any?, val actionId: Int, val argument: Any?) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // Each id pairs with fixed types, but the roles are not uniform: branch 7 takes the
        // document key as target and the adapter as argument.
        when (actionId) {
            0 -> {
                val adapter = target as DMCCourseListItemAdapter
                val course = argument as MyCourseListResponse.Category.Course
                // Only the course id reaches the selection listener, not the course object.
                adapter.selectionListener?.selectItem(course.courseId)
            }
            1 -> {
                val adapter = target as DocsGridListItemAdapter
                val item = argument as FileItem
                // Taps reach the listener unless the list is frozen for editing; in selection mode
                // the listener toggles the item instead of opening it.
                if (!adapter.editEnabled) {
                    adapter.listener?.onFileOpened(item.key)
                }
            }
            // Opens the file-type filter balloon anchored at the tapped button and records the
            // popup on the fragment.
            2 -> {
                val button = target as Button
                val fragment = argument as DocumentsFragment
                val rect = Rect()
                button.getGlobalVisibleRect(rect)
                // getGlobalVisibleRect gives screen coordinates, and the offset moves them up by
                // the status bar height, so a button whose top is 300 with a 60 pixel bar is
                // passed to show with top 240.
                rect.offset(0, -ViewMetrics.statusBarHeight)

                // File-type filter menu: a label followed by the checkable filter entries
                val menuItems = ArrayList<BallonMenuAdapter.MenuItem2>()
                menuItems.add(
                    BallonMenuAdapter.MenuItem2(
                        -1,
                        fragment.resources.getString(R.string.ballonpopup_checkmenu_filetype),
                        BallonMenuAdapter.MenuItemViewType.Label
                    )
                )
                // Ids 1000 to 1002 identify the filter entries to the action controller set below;
                // the label row uses -1.
                menuItems.add(
                    BallonMenuAdapter.MenuItem2(
                        1000,
                        fragment.resources.getString(R.string.files_filter_all),
                        BallonMenuAdapter.MenuItemViewType.Item
                    )
                )
                menuItems.add(
                    BallonMenuAdapter.MenuItem2(
                        1001,
                        fragment.resources.getString(R.string.files_filter_pdfs),
                        BallonMenuAdapter.MenuItemViewType.Item
                    )
                )
                menuItems.add(
                    BallonMenuAdapter.MenuItem2(
                        1002,
                        fragment.resources.getString(R.string.files_filter_notes),
                        BallonMenuAdapter.MenuItemViewType.Item
                    )
                )

                // Stays null unless every cast and lookup below succeeds, so a failed setup clears
                // the fragment's earlier filterPopupRef instead of keeping the old one.
                var popupRef: WeakReference<DefaultBallonPopupCheckableMenuContainerLayout>? = null
                val mainActivity = fragment.requireActivity() as? MainActivity
                if (mainActivity != null) {
                    val itemListener = BallonMenuItemListener(fragment)
                    val containerLayout =
                        mainActivity.getBallonPopupView(R.layout.ballon_menu_container_layout) as? BallonMenuContainerLayout
                    if (containerLayout != null) {
                        var menuView: ViewGroup? = null
                        val contentLayout = containerLayout.contentLayout
                        if (contentLayout != null) {
                            // Any earlier content view is removed so only the filter layout
                            // remains; inflating with attachToRoot false lets the code store it as
                            // contentView before adding it itself.
                            contentLayout.contentView?.let { contentLayout.removeView(it) }
                            val inflated = LayoutInflater.from(contentLayout.context)
                                .inflate(R.layout.ballon_menu_filem_filefilter_layout, contentLayout.contentView, false) as? ViewGroup
                            if (inflated != null) {
                                contentLayout.contentView = inflated
                                contentLayout.addView(inflated)
                                menuView = contentLayout.contentView
                            }
                        }
                        (menuView as? BalloonMenuView)?.setBallonMenuActionController(containerLayout)
                        val checkableLayout = menuView as? DefaultBallonPopupCheckableMenuContainerLayout
                        if (checkableLayout != null) {
                            // Items are set before the popup is shown, so the first layout already
                            // lists them.
                            checkableLayout.menuAdapter?.let {
                                it.menuItems = menuItems
                                it.notifyDataSetChanged()
                            }
                            checkableLayout.menuAdapter?.actionController = itemListener
                            val contentSize = containerLayout.getContentSize()
                            mainActivity.ballonPopupContainer?.show(rect, containerLayout, contentSize, true)
                            // A weak reference lets the fragment reach the open popup without
                            // keeping its views alive.
                            popupRef = WeakReference(checkableLayout)
                        }
                    }
                }
                fragment.filterPopupRef = popupRef
            }
            3 -> {
                val popupListLayout = target as AudioItemSettingListLayout
                val btnInfo = argument as ImageButton
                popupListLayout.listener?.bindButton(btnInfo)
            }
            4 -> {
                val holder = target as SectionAdapter.SectionViewHolder
                val item = argument as SectionItem
                val rect = Rect()
                // Uses the clicked view's own screen bounds, not the holder's item view.
                view.getGlobalVisibleRect(rect)
                holder.listener?.onItemBounds(item, rect)
            }
            5 -> {
                val adapter = target as RecentDocAdapter
                val docKey = argument as String
                adapter.listener?.onSelectDocument(docKey)
            }
            6 -> {
                val adapter = target as BallonMenuAdapter
                val menuItem = argument as BallonMenuAdapter.MenuItem2
                // The controller receives only the item id; notifyDataSetChanged then redraws
                // every row, even when no controller is set.
                adapter.actionController?.let {
                    it.onItemClicked(menuItem.id)
                }
                adapter.notifyDataSetChanged()
            }
            7 -> {
                val docKey = target as String?
                val adapter = argument as PopupNoteDocAdapter
                // A null key skips the callback entirely.
                docKey?.let {
                    adapter.clickListener?.onDocClick(it)
                }
            }
            8 -> {
                val fragment = target as WritingFragment
                val dock = argument as ImageButton?
                var full = ConfigManager.laserMode == ViewMode.FULL

                var rect = Rect()
                // With no dock button the rect stays empty and is still passed to
                // showSelectionPopup.
                if (dock != null) {
                    dock.getGlobalVisibleRect(rect)
                }
                fragment.dataSource?.showSelectionPopup(
                    rect,
                    full,
                    DocTabCallback(dock, fragment)
                )

            }
            9 -> {
                val adapter = target as BookmarkAdapter
                val viewHolder = argument as BookmarkAdapter.BookmarkViewHolder

                // Clears the previous row's highlight before marking the new one, so at most one
                // row is shown selected through this path.
                adapter.selectedView?.let {
                    it.isSelected = false
                }
                viewHolder.itemContainer?.let {
                    it.isSelected = true
                }
                // Updated even when itemContainer is null, which leaves no row remembered as
                // selected.
                adapter.selectedView = viewHolder.itemContainer

                val pageKey = viewHolder.bookmarkKey

                // A set listener takes over opening; otherwise the context must be a
                // WritingViewActivity, and a null key, another context or a null page index leaves
                // the tap with only the highlight change.
                if (adapter.listener != null) {
                    adapter.listener!!.onBookmarkOpen(pageKey)
                } else {
                    val context = adapter.context
                    val pageIndex = pageKey?.let {
                        (context as? WritingViewActivity)?.pageAnnotationManager?.getPageIndex(it)
                    }

                    pageIndex?.let {
                        (context as? WritingViewActivity)?.goToPage(it, true, false)
                    }
                }
            }
            else -> {
                val layout = target as PopupPenColorEditMenuLayout
                // The list must hold at least four numbers; only index 3 is read, converted with
                // toInt, and sent first as a preview and then as the selection.
                val values = (argument as List<Number>)

                layout.actionListener?.onColorPreview(values[3].toInt())
                layout.actionListener?.onColorSelected(values[3].toInt())
            }
        }
    }
}
