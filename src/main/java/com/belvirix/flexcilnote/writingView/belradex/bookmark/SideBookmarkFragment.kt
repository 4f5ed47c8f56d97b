/*
 * Shows the open document's bookmarks in a side-panel list and lets the user delete or rename
 * them. onViewCreated wires the recycler, swipe menu, long-press popup and add buttons, and
 * installs a BookmarkChangeHandler as the document state's selectionHandler. Delete and rename
 * change the session's namedDests list, rewrite the whole list as JSON to the document's bookmark
 * path, and report back through that handler. The handler refreshes the adapter and switches
 * between the list and the empty-state layout. Long-press popups go through BookmarkMenuAction and
 * BookmarkPopupDismissAction, which read menuListener, so no popup appears while menuListener is
 * null.
 */
package com.belvirix.flexcilnote.writingView.belradex.bookmark

import app.editor.keyboard.ClickDispatcher as DocumentClickDispatcher
import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import app.writing.bookmark.MenuClickDispatcher
import app.ui.callbacks.ClickDispatcher
import app.template.ViewClickDispatcher
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomRecyclerViewVerticalScrollbar
import com.google.gson.GsonBuilder
import app.writing.listeners.ErrorCallbacks
import app.writing.listeners.ViewActionRunnable
import app.match.StringMatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.control.ViewMetrics
import app.belradex.BallonPopupMenuHandler
import app.belradex.DragListener
import app.belradex.SideFragmentBase
import geometry.FileStorage
import app.menu.MenuActionHandler

class SideBookmarkFragment : SideFragmentBase() {

    /**
     * Empty-state layout, shown in place of the recycler by updateEmptyState when the adapter has
     * no items.
     */
    var noBookmarksLayout: ViewGroup? = null
    var bookmarkRecycler: BookmarkRecyclerView? = null
    var layoutManager: GridLayoutManager? = null
    var adapter: BookmarkAdapter? = null
    var scrollbar: CustomRecyclerViewVerticalScrollbar? = null
    /**
     * Popup shown on long press; set from outside this class, and every use is null-safe, so a
     * null value just suppresses the popup.
     */
    var menuListener: BallonPopupMenuHandler? = null

    companion object {
        const val INITIAL_INDEX = 0
    }

    /**
     * Called when the panel's content is hidden; clears the selection highlight on the adapter's
     * selected row, if any.
     */
    override fun hideContent() {
        adapter?.selectedView?.isSelected = false
    }

    /**
     * Receives bookmark change events from the document state once onViewCreated registers it.
     * Every callback refreshes the adapter, and most also re-check the empty state.
     */
    inner class BookmarkChangeHandler : ErrorCallbacks {
        override fun onBegin() {
            val selectedPos = INITIAL_INDEX
        }

        /**
         * Used after a delete whose bookmark was not found in the saved list, and after a rename
         * with a negative position, so the whole list is redrawn.
         */
        override fun onEnd() {
            adapter?.notifyDataSetChanged()
            updateEmptyState()
        }

        /**
         * Used after a delete that found the bookmark in the saved list; the list is redrawn in
         * full because item positions shift after a removal.
         */
        override fun onWarning(removeBookmarkKey: String) {
            adapter?.notifyDataSetChanged()
            updateEmptyState()
        }

        /**
         * Scrolls to the given position and, 400 ms later, posts a follow-up action on this
         * fragment's root view; nothing happens if the view is already gone.
         */
        override fun onItemError(addedBookmarkPos: Int, addedBookmarkKey: String) {
            adapter?.notifyDataSetChanged()
            bookmarkRecycler?.scrollToPositionDelayed(addedBookmarkPos)
            view?.postDelayed(ViewActionRunnable(3, this@SideBookmarkFragment), 400L)
        }

        /**
         * Only the renamed row is rebound, so positions and scroll state of the other rows stay as
         * they are.
         */
        override fun onItemSuccess(updateBookmarkPos: Int, updateBookmarkKey: String) {
            adapter?.notifyItemChanged(updateBookmarkPos)
            bookmarkRecycler?.scrollToPositionDelayed(updateBookmarkPos)
            updateEmptyState()
        }
    }

    /**
     * The order matters here: the layout manager must be set before the adapter, and the adapter
     * gets a back-reference to the recycler once it is attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        noBookmarksLayout = view.findViewById<View>(R.id.id_none_bookmarks_layout) as? ViewGroup
        bookmarkRecycler = view.findViewById<View>(R.id.id_bookmark_recycler) as? BookmarkRecyclerView
        scrollbar = view.findViewById(R.id.id_bookmark_recyclerview_scrollbar)

        // One column, so the grid behaves like a vertical list.
        layoutManager = GridLayoutManager(requireContext(), 1)
        adapter = BookmarkAdapter(requireContext())
        bookmarkRecycler?.setLayoutManager(layoutManager)
        // documentState stays null when the host is not a WritingViewActivity; then neither the
        // change handler nor the trial button listener is installed.
        val writingViewActivity = requireContext() as? WritingViewActivity
        val documentState = writingViewActivity?.documentState

        // swipeMenuCreator is a property initialised when the fragment is constructed, so it
        // already exists here.
        bookmarkRecycler?.setSwipeMenuCreator(swipeMenuCreator)
        bookmarkRecycler?.setOnItemMenuClickListener(MenuClickDispatcher(view, 0, this))
        bookmarkRecycler?.setAdapter(adapter)
        adapter?.recyclerView = bookmarkRecycler

        // Long-press popup bridge: it tracks whether the popup is showing and remembers the
        // pressed row's bounds, so touches inside them can be recognised.
        bookmarkRecycler?.setLongClickPopupListener(object : DragListener {
            // Set on long press; cleared by onPopupClosed or by the dismiss action passed to
            // menuListener.
            private var isPopupShown = false
            private val visibleRect = Rect()

            override fun onPopupHide() {
                menuListener?.hide()
            }

            override fun isPopupShown(): Boolean {
                return isPopupShown
            }

            override fun onPopupClosed() {
                menuListener?.dismiss()
                isPopupShown = false
            }

            // Builds the pressed row's bounds relative to the recycler's top-left corner, because
            // both rectangles are in global screen coordinates.
            override fun onLongPress(longClickPos: Int, pressedView: View) {
                val recyclerRect = Rect()
                bookmarkRecycler?.getGlobalVisibleRect(recyclerRect)
                pressedView.getGlobalVisibleRect(visibleRect)
                visibleRect.offset(-recyclerRect.left, -recyclerRect.top)
                val deviceDensity = ViewMetrics.markerHalfWidth
                // A negative inset enlarges the rectangle; for example, markerHalfWidth 2.0 gives
                // insetPx -12, so the touch area grows by 12 px on each side.
                val insetPx = -(deviceDensity * 6).toInt()
                visibleRect.inset(insetPx, insetPx)
                isPopupShown = true

                val action = BookmarkMenuAction(longClickPos, this@SideBookmarkFragment, pressedView)
                // The dismiss action resets the row background and clears isPopupShown, keeping
                // the flag correct however the popup closes.
                val dismissAction = BookmarkPopupDismissAction(pressedView) { isPopupShown = false }
                menuListener?.show(pressedView, action, dismissAction)
            }

            // Tests a point against the enlarged row bounds; the point is truncated to whole
            // pixels, and a null point always counts as outside.
            override fun isTouchInside(pointF: PointF?): Boolean {
                if (pointF == null) {
                    return false
                }
                val absX = pointF.x.toInt()
                val absY = pointF.y.toInt()
                return visibleRect.contains(absX, absY)
            }
        })
        scrollbar?.setRecyclerView(bookmarkRecycler)
        // The scrollbar is force-unwrapped here, so the layout must contain
        // id_bookmark_recyclerview_scrollbar or view creation throws.
        bookmarkRecycler?.addOnScrollListener(CustomRecyclerViewVerticalScrollbar.ScrollListener(scrollbar!!))

        view.findViewById<View>(R.id.id_add_bookmark_icon)?.setOnClickListener(ViewClickDispatcher(6, this))
        view.findViewById<View>(R.id.id_add_bookmark_btn)?.setOnClickListener(ClickDispatcher(27, this))

        // Registering this handler lets executeDeleteItem, executeRenameMenu and other users of
        // the document state refresh this panel.
        documentState?.selectionHandler = BookmarkChangeHandler()
        val gotoTrialButton = view.findViewById<View>(R.id.id_btn_goto_trial) as? ImageButton
        gotoTrialButton?.setOnClickListener(documentState?.let { DocumentClickDispatcher(26, it) })

        // Sets the starting visibility of the list and the empty-state layout.
        updateEmptyState()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateEmptyState() {
        // A null adapter gives false, so the recycler is shown; for example, 0 items shows the
        // empty layout, and 3 items shows the list.
        val isEmpty = adapter?.let {
            it.getItemCount() <= 0
        } == true
        if (isEmpty) {
            noBookmarksLayout?.visibility = View.VISIBLE
            bookmarkRecycler?.visibility = View.GONE
        } else {
            noBookmarksLayout?.visibility = View.GONE
            bookmarkRecycler?.visibility = View.VISIBLE
        }
    }

    /**
     * Inflated without attaching to the container; the fragment framework adds the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sidemenu_bookmark_layout, container, false)
    }

    /**
     * Deletes the bookmark at the given list position, saves the remaining list and notifies
     * selectionHandler. The analytics event below is logged straight after the coroutine is
     * launched, so it is sent whether or not the deletion succeeds. isSlide only picks which event
     * is logged.
     */
    fun executeDeleteItem(deleteBookmarkPos: Int, isSlide: Boolean) {
        // The body is dispatched to the main thread and runs after this method returns, so it
        // reads the document state at that later time.
        CoroutineScope(Dispatchers.Main).launch {
            // Position of the bookmark in the saved list, -1 when it is not there
            var removedIndex = -1

            val writingViewActivity = requireContext() as? WritingViewActivity
            writingViewActivity?.documentState?.let { state1 ->
                state1.getDocumentHolder()?.let { currentSession ->
                    val selectedPageItem = state1.getPageItem(deleteBookmarkPos)

                    // Finds the saved-list index of the selected bookmark before it is removed;
                    // the labelled run lets the loop stop at the first match.
                    currentSession.namedDests?.let { namedDests ->
                        run forEach@{
                            for (i in 0..<namedDests.size) {
                                val namedDest = namedDests.getOrNull(i)
                                if (namedDest != null && namedDest.key == selectedPageItem?.key) {
                                    removedIndex = i
                                    return@forEach
                                }
                            }
                        }
                    }
                    // When the page item has no key, or no named destination matches it, nothing
                    // is removed or written.
                    selectedPageItem?.key?.let { deleteKey ->
                        currentSession.findNamedDest(deleteKey)?.let { removedNamedDest ->
                            currentSession.namedDests?.remove(removedNamedDest)
                            // The whole updated list is rewritten to this path; if the path is
                            // null, the removal stays in memory only.
                            val newListPath = currentSession.document?.getBookmarkDir()
                            currentSession.namedDests?.let { updatedList ->
                                if (newListPath != null) {
                                    currentSession.fileItem?.updateModifiedDate()
                                    val deleteDocKey = currentSession.docKey
                                    // Only fields marked with Gson's Expose annotation are written
                                    // to the JSON.
                                    val gsonBuilder = GsonBuilder()
                                    gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                                    val gson = gsonBuilder.create()
                                    // The writer is closed in the finally block even if
                                    // serialisation fails; any exception from creating or writing
                                    // is swallowed.
                                    try {
                                        val outStream =
                                            FileStorage.createWriter(FileStorage.instance, newListPath)
                                        try {
                                            gson.toJson(updatedList, outStream)
                                            outStream.flush()
                                        } finally {
                                            outStream.close()
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                            }

                        }
                    }
                    // Picks the callback by whether the bookmark was found in the saved list
                    // earlier: -1 calls onEnd, any found index calls onWarning.
                    selectedPageItem?.key?.let { updateId ->
                        val handler = state1.selectionHandler
                        if (removedIndex < 0) {
                            handler?.onEnd()
                        } else {
                            handler?.onWarning(updateId)
                        }
                    }
                }
            }
        }
        // Both branches log the same event name and differ only in the source label.
        if (isSlide) {
            try {
                val data = Bundle()
                data.putString("stringValue", "dev_SideBookOut_Slide")
                data.putString("osValue", "android")
                AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", data)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                val data = Bundle()
                data.putString("stringValue", "dev_SideBookOut_LongPress")
                data.putString("osValue", "android")
                AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", data)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Opens the rename dialog with the bookmark's current name; the StringMatcher passed to it
     * renames, saves the list and notifies selectionHandler. As with delete, the analytics event
     * is logged right after the launch.
     */
    fun executeRenameMenu(renameBookmarkPos: Int, isSlide: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            (requireContext() as? WritingViewActivity)?.documentState?.let { state1 ->
                state1.getDocumentHolder()?.let { currentSession ->
                    val selectedPageItem = state1.getPageItem(renameBookmarkPos)
                    (requireContext() as? WritingViewActivity)?.showRenameBookmarkDialog(object : StringMatcher {
                        override fun reset() {
                        }

                        // Called by the dialog with the entered name. Saving only happens when the
                        // name actually changed, but the change handler is notified whenever the
                        // item has a key.
                        override fun matches(newName: String): Boolean {
                            selectedPageItem?.key?.let { renameKey ->
                                currentSession.findNamedDest(renameKey)?.let { selectedNamedDest ->
                                    if (selectedNamedDest.name != newName) {
                                        selectedNamedDest.rename(newName)
                                        val newListPath = currentSession.document?.getBookmarkDir()
                                        currentSession.namedDests?.let { updatedList ->
                                            if (newListPath != null) {
                                                currentSession.fileItem?.updateModifiedDate()
                                                val renameDocKey = currentSession.docKey
                                                val gsonBuilder = GsonBuilder()
                                                gsonBuilder.excludeFieldsWithoutExposeAnnotation()
                                                val gson = gsonBuilder.create()
                                                try {
                                                    val outStream =
                                                        FileStorage.createWriter(
                                                            FileStorage.instance,
                                                            newListPath
                                                        )
                                                    try {
                                                        gson.toJson(updatedList, outStream)
                                                        outStream.flush()
                                                    } finally {
                                                        outStream.close()
                                                    }
                                                } catch (e: Exception) {
                                                }
                                            }
                                        }
                                    }
                                }
                                // A negative position sends onEnd for a full redraw; otherwise
                                // only the renamed row is refreshed and scrolled into view.
                                val handler = state1.selectionHandler
                                if (renameBookmarkPos < 0) {
                                    handler?.onEnd()
                                } else {
                                    handler?.onItemSuccess(renameBookmarkPos, renameKey)
                                }
                            }
                            // Always returns true, whatever happened above.
                            return true
                        }

                    }, selectedPageItem?.getName())
                }
            }
        }
        if (isSlide) {
            try {
                val data = Bundle()
                data.putString("stringValue", "dev_SideBookOut_Slide")
                data.putString("osValue", "android")
                AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", data)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            try {
                val data = Bundle()
                data.putString("stringValue", "dev_SideBookOut_LongPress")
                data.putString("osValue", "android")
                AnalyticsTracker.getAnalytics().logEvent("belvirix_dev_event", data)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Swipe menu factory handed to the recycler in onViewCreated; it receives this fragment.
     */
    val swipeMenuCreator = MenuActionHandler(3, this)
}
