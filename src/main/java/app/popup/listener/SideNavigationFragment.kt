/*
 * Drives a side panel that lists a document's pages as a one-column thumbnail list. It keeps that
 * list's selection and scroll position in step with the page shown in the writing view, and lets
 * the user jump to a typed page number or drag a thumbnail to move a page. Page events from the
 * activity's navigation controller reach NavigationStateListener, which decides whether the list
 * must move and calls scheduleScrollTo. That method records the target and, after a 350 ms
 * debounce on the main-thread handler, runs scrollRunnable, which scrolls and then selects the
 * row. targetIndex, currentIndex, pendingIndex, suppressNextScroll and scrollLocked are shared by
 * these paths, and onViewCreated must run first because it builds the adapter, layout manager and
 * listeners that every other method reads through nullable fields.
 */
package app.popup.listener

import androidx.appcompat.app.u_2
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.GridLayoutManager
import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomRecyclerViewVerticalScrollbar
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import com.belvirix.flexcilnote.writingView.belradex.outline.SideNavigationRecyclerView
import com.belvirix.flexcilnote.writingView.writingContent.annotation.PDFLoadingProgressLayout
import app.dispatch.TaskRunnable
import app.writing.listeners.PageEventListener
import analytics.AnalyticsTracker
import app.belradex.DragListener
import app.belradex.SideFragmentBase
import app.belradex.SideNavigationListener
import app.document.core.DocumentManager
import app.ui.callbacks.ClickDispatcher
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.callbacks2.ScrollCenterLayoutManager as SmoothScroller
import app.share.TaskRunnable as MovePagesRunnable
import app.braronor.callbacks.PdfPageMovingInfo
import app.passwordinput.EditorActionListener

class SideNavigationFragment : SideFragmentBase() {

    var pageNumberInput: AppCompatEditText? = null
    // Fields, as the Java page listeners read them.
    @JvmField
    var navRecyclerView: SideNavigationRecyclerView? = null
    var navScrollbar: CustomRecyclerViewVerticalScrollbar? = null
    var navLayoutManager: GridLayoutManager? = null
    @JvmField
    var navAdapter: NavigationAdapter? = null
    var navListener: SideNavigationListener? = null
    /**
     * True while a thumbnail drag is running, and also set when a move is requested; onPageLayout
     * ignores page events while it is true, so the list does not scroll under the user's finger.
     */
    var isDragging = false
    /**
     * Main-looper handler that carries the debounced scrollRunnable; removing callbacks on it
     * cancels a scroll that has not started yet.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Row the next scrollRunnable scrolls to; -1 means none has been set.
     */
    var targetIndex = -1
    /**
     * Row selected when the smooth scroll stops; onPageLayout also writes it directly.
     */
    var currentIndex = -1
    /**
     * Index from a typed page jump. It overrides any index passed to scheduleScrollTo until a
     * scroll stops; -1 means none.
     */
    var pendingIndex = -1
    /**
     * When true, scrollRunnable first jumps straight to the target and only then smooth-scrolls,
     * so a long distance is not animated row by row.
     */
    var needsSmoothScroll = false
    /**
     * One-shot flag set when a thumbnail popup opens; the next scheduleScrollTo call clears it and
     * does nothing else.
     */
    var suppressNextScroll = false
    /**
     * While true, scheduleScrollTo ignores every request; it is a plain field so Java code can set
     * it.
     */
    @JvmField
    var scrollLocked = false

    companion object {
        /** The Java scroll task's static form of [scheduleScrollTo]. */
        @JvmStatic
        fun scheduleScrollTo(fragment: SideNavigationFragment, index: Int, smooth: Boolean) = fragment.scheduleScrollTo(index, smooth)
    }

    /**
     * Debounces scroll requests: each call replaces any scroll still waiting, so a burst of page
     * events ends in one scroll. Example: calls for 4 and then 9 within 200 ms leave only the
     * scroll to 9, which runs 350 ms after the second call.
     */
    fun scheduleScrollTo(index: Int, smooth: Boolean) {
        // This check comes before scrollLocked, so a suppressed request is consumed even while
        // scrolling is locked.
        if (suppressNextScroll) {
            suppressNextScroll = false
            return
        }
        if (scrollLocked) return
        
        if (pendingIndex != -1) {
            // 如果有挂起的跳转，以挂起的跳转为准
            targetIndex = pendingIndex
            currentIndex = pendingIndex
        } else {
            targetIndex = index
            currentIndex = index
        }
        
        needsSmoothScroll = smooth
        // Removing before posting keeps at most one scrollRunnable queued.
        handler.removeCallbacks(scrollRunnable)
        handler.postDelayed(scrollRunnable, 350)
    }

    /**
     * Runs on the main thread after the debounce. It reads targetIndex and needsSmoothScroll at
     * run time, not at the time the scroll was scheduled.
     */
    val scrollRunnable = Runnable {
        try {
            val activity = context as? WritingViewActivity
            // With no activity or navigation controller the count is 0, so the range check below
            // fails and nothing scrolls.
            val pageCount = activity?.navigationController?.getPageCount() ?: 0
            val target = targetIndex
            // Example: with 20 pages, target 19 scrolls, while 20 or -1 is skipped.
            if (target in 0 until pageCount && navRecyclerView?.layoutManager != null) {
                navScrollbar?.setScrollForceGone(true)
                
                val smoothScroller = SmoothScroller(requireContext(), false)
                // The scroll runs in a coroutine so it can pause; the 100 ms delay lets the list
                // lay out rows around the instant jump before the smooth scroll starts.
                CoroutineScope(Dispatchers.Main).launch {
                    if (needsSmoothScroll) {
                        navRecyclerView?.scrollToPosition(targetIndex)
                        delay(100)
                    }
                    smoothScroller.targetPosition = targetIndex
                    navRecyclerView?.layoutManager?.startSmoothScroll(smoothScroller)
                    // When the scroll stops, the row at currentIndex is selected and pendingIndex
                    // is cleared, which ends a typed jump's override.
                    smoothScroller.listener = object : SmoothScroller.ScrollStopListener {
                        override fun onScrollStop() {
                            navAdapter?.selectPosition(currentIndex)
                            pendingIndex = -1
                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
        } catch (e: IndexOutOfBoundsException) {
        }
    }

    /**
     * Handler given to the list for long-press popups. canDrag returns false, so it never starts a
     * drag, and isInsideBounds tests a point against cellCoordinates.
     */
    private class LongClickPopupListener : DragListener {
        private var cellCoordinates = Rect()
        override fun onDragStart() {
        }

        override fun isInsideBounds(coordinates: PointF?): Boolean {
            // A null point counts as outside; other points are truncated to whole pixels before
            // the test.
            if (coordinates == null) return false

            return cellCoordinates.contains(coordinates.x.toInt(), coordinates.y.toInt())
        }

        override fun canDrag(): Boolean = false
        override fun onDragOver(position: Int, cellView: View) {}
        override fun onDragEnd() {}
    }

    /**
     * Acts only while the adapter has no selection (selectedPosition -1). It sets the first
     * selection and scrolls there with the jump-then-animate path, but never overrides a later
     * selection.
     */
    override fun applyPosition(position: Int) {
        if (navAdapter?.selectedPosition == -1) {
            CoroutineScope(Dispatchers.Main).launch {
                navAdapter?.selectPosition(position)
                scheduleScrollTo(position, true)
            }
        }
    }

    override fun onCreateView(
        inflater:
        LayoutInflater, container:
        ViewGroup?, savedInstanceState:
        Bundle?
    ): View? {
        return inflater.inflate(R.layout.sidemenu_navigation_layout, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navRecyclerView = view.findViewById<View>(R.id.id_side_nav_recycler) as? SideNavigationRecyclerView
        navScrollbar = view.findViewById(R.id.id_nav_recyclerview_scrollbar)
        val columns = 1
        // One column, so each adapter position is one row and row indices match page indices.
        navLayoutManager = GridLayoutManager(context, columns)
        // navLayoutManager was assigned on the line above, so the non-null assertion holds here.
        navAdapter = NavigationAdapter(requireContext(), navLayoutManager!!)
        val loadingView = view.findViewById<PDFLoadingProgressLayout>(R.id.id_pdfloading_waiting_layout)
        navRecyclerView?.adapter = navAdapter
        navRecyclerView?.layoutManager = navLayoutManager
        navAdapter?.longClickListener = navRecyclerView
        navRecyclerView?.setLongClickPopupListener(LongClickPopupListener())
        // Only onThumbnailBound has an effect in these adapter callbacks; canMove refuses every
        // move.
        navAdapter?.listener = object : NavigationAdapter.NavigationCallbacks {
            override fun onScrollIdle() {
            }

            override fun onDragStarted() {
            }

            override fun onDragEnded() {
            }

            override fun onThumbnailBound(position: Int, image: AnnotatedThumbnailImageView) {
                // The cell's more button shows the page's menu by its thumbnail, and the next
                // scheduled scroll is skipped so the list does not move away from it.
                suppressNextScroll = true
                val activity = context as? WritingViewActivity ?: return
                activity.showThumbnailPopup(image, position, PageNavigationListener(this@SideNavigationFragment, position))
            }

            override fun onDrag(view: View, position: Int, coords: PointF) {
            }

            override fun canMove(fromPosition: Int, toPosition: Int): Boolean = false
        }
        // The list's own callbacks carry drag state to navListener and carry out page moves.
        navRecyclerView?.setListener(object : NavigationAdapter.NavigationCallbacks {

            override fun onDragStarted() {
                isDragging = true
                navListener?.onDragStarted()
            }

            // A drag that ends here is reported as cancelled, while onScrollIdle reports it as
            // finished; both clear isDragging so page layout events scroll the list again.
            override fun onDragEnded() {
                isDragging = false
                navListener?.onDragCancelled()
            }

            override fun onScrollIdle() {
                isDragging = false
                navListener?.onDragFinished()
            }

            // The drag position is forwarded only when the activity has a document id.
            override fun onDrag(view: View, position: Int, coords: PointF) {
                val activity = context as? WritingViewActivity ?: return
                activity.navigationController?.getDocumentId()?.let { docId ->
                    navListener?.onDragOver(position, coords, docId)
                }
            }

            // Returns true only when a move has been handed off. Any missing link from the current
            // file item down to the page at fromPosition refuses the move, and dropping a page on
            // its own position is refused before isDragging is set.
            override fun canMove(fromPosition: Int, toPosition: Int): Boolean {
                if (fromPosition == toPosition) return false
                // isDragging stays true even when a later check returns false, until the drag ends
                // or the list goes idle.
                isDragging = true
                val activity = context as? WritingViewActivity ?: return false
                val curFileItemKey =
                    activity.writingFragment?.pdfView?.getCurFileItemKey() ?: return false
                val fileItem = DocumentManager.getFileItem(curFileItemKey, true) ?: return false
                val docKey = fileItem.getDocument()?.getKey() ?: return false
                val session = DocumentManager.getSession(docKey) ?: return false
                val pages = session.pages ?: return false
                val pageKey = pages[fromPosition]?.getKey() ?: return false
                val document = fileItem.getDocument() ?: return false
                // The move describes one page, by key, within the current file item.
                val info = PdfPageMovingInfo(
                    curFileItemKey,
                    mutableListOf(pageKey)
                )
                // An analytics failure is printed and does not stop the move.
                try {
                    AnalyticsTracker.getInstance().logEvent(
                        "belvirix_dev_event", Bundle().apply {
                            putString("stringValue", "dev_SidePageDrag_MovePage")
                            putString("osValue", "android")
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (u_2.g) {
                    // When restricted, pages may only be moved inside the current note or planner
                    val isMoveRejected = if (info.fileItemKey == curFileItemKey) {
                        val currentItem = DocumentManager.getFileItem(curFileItemKey, true) ?: return false
                        !(currentItem.isNote() || currentItem.isPlanner())
                    } else {
                        true
                    }
                    if (isMoveRejected) {
                        navListener?.onMoveRejected()
                        return false
                    }
                }
                // The move goes to the document of the file item named in info; if that document
                // cannot be found, the move is refused.
                val targetDocKey =
                    info.fileItemKey?.let { DocumentManager.getFileItem(it, true) }
                        ?.getDocumentKey() ?: return false
                // The move is posted, so it runs on a later pass of the main loop after canMove
                // has returned. With no view the post is skipped, yet true is still returned.
                this@SideNavigationFragment.view?.post(
                    MovePagesRunnable(
                        info,
                        toPosition,
                        this@SideNavigationFragment,
                        targetDocKey
                    )
                )
                return true
            }

            // Same as the adapter's handler, except the popup gets a PageScrollCallback rather
            // than a PageNavigationListener.
            override fun onThumbnailBound(position: Int, image: AnnotatedThumbnailImageView) {
                suppressNextScroll = true
                val activity = context as? WritingViewActivity ?: return
                activity.showThumbnailPopup(image, position, PageScrollCallback(this@SideNavigationFragment, position))
            }
        })
        navScrollbar?.setRecyclerView(navRecyclerView)
        // The non-null assertion throws if the layout has no scrollbar view.
        navRecyclerView?.addOnScrollListener(CustomRecyclerViewVerticalScrollbar.ScrollListener(navScrollbar!!))
        val activity = context as? WritingViewActivity
        // Without an activity of this type no page events arrive, and the list never follows the
        // shown page.
        activity?.navigationController?.navigationHandler = NavigationStateListener()
        // One task is shared by the keyboard action and the go button; both run pageGo on the main
        // thread.
        val taskRunnable = Runnable {
            CoroutineScope(Dispatchers.Main).launch {
                pageGo()
            }
        }
        pageNumberInput = view.findViewById<View>(R.id.id_edit_pagenum) as? AppCompatEditText
        pageNumberInput?.setOnEditorActionListener(EditorActionListener(1, taskRunnable))
        (view.findViewById<View>(R.id.id_action_go) as? Button)
            ?.setOnClickListener(ClickDispatcher(28, taskRunnable))
        navRecyclerView?.setOnTouchListener(DispatchTouchListener(0, this))
    }

    private inner class NavigationStateListener : PageEventListener {
        override fun onPageChanged() {
            // A page change cancels any debounced scroll that has not started yet.
            handler.removeCallbacks(scrollRunnable)
        }

        override fun onPageAdded() {
            navAdapter?.notifyDataSetChanged()
        }

        override fun onPageRemoved() {
            CoroutineScope(Dispatchers.Main).launch {
                val activity = context as? WritingViewActivity
                activity?.navigationController?.getPageCount()?.let {
                    pageNumberInput?.setText(null)
                    // max keeps the hint from reading "1 - 0" once the last page is gone. Example:
                    // with 7 pages left the hint is "  1 - 7".
                    pageNumberInput?.hint = String.format("  1 - %d", max(1, it))
                }
            }
            navAdapter?.notifyDataSetChanged()
        }

        override fun onPageNamed(pageKey: String) {
            // Name updates are skipped while the list is hidden.
            if (navRecyclerView?.visibility != View.VISIBLE) return
            view?.post(
                TaskRunnable(this@SideNavigationFragment, 10, pageKey)
            )
        }

        /**
         * Moves the list toward the page the writing view now shows, unless a drag is running.
         * When max is true, only fully visible rows count as on screen.
         */
        override fun onPageLayout(pageIndex: Int, layoutChanged: Int, min: Boolean, max: Boolean) {
            if (isDragging) return
            if (navRecyclerView == null) return
            currentIndex = pageIndex
            val layoutManager = navLayoutManager

            fun getFirstVisibleItemIndex(): Int {
                return if (max) {
                    layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
                } else {
                    layoutManager?.findFirstVisibleItemPosition() ?: 0
                }
            }

            fun getLastVisibleItemIndex(): Int {
                return if (max) {
                    layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0
                } else {
                    layoutManager?.findLastVisibleItemPosition() ?: 0
                }
            }

            val firstVisible = getFirstVisibleItemIndex()
            val lastVisible = getLastVisibleItemIndex()
            // With min and max both false the visible range is ignored and the second branch
            // always runs; with min true the list scrolls only when the page is out of view.
            val isInViewport = (!max && !min) || (pageIndex in firstVisible..lastVisible)

            if (!isInViewport) {
                // Example: first visible row 5 and page 80 give 75 > 64, so the list jumps before
                // animating.
                val isDirectNavJump = abs(pageIndex - firstVisible) > 64
                
                CoroutineScope(Dispatchers.Main).launch {
                    navAdapter?.selectPosition(pageIndex)
                    scheduleScrollTo(pageIndex, isDirectNavJump)
                }
            } else if (!min) {
                // For a page already in view, the threshold for jumping is 32 rows instead.
                val isMassiveJump = abs(pageIndex - firstVisible) > 32
                // When layoutChanged is at most one row past pageIndex and is the adapter's last
                // position, the list scrolls to layoutChanged instead. Example: with 10 items,
                // pageIndex 8 and layoutChanged 9, 9 - 8 = 1 and 10 = 9 + 1, so it scrolls to 9.
                if (layoutChanged - pageIndex <= 1) {
                    if (navAdapter?.itemCount == layoutChanged + 1) {
                        scheduleScrollTo(layoutChanged, isMassiveJump)
                        return
                    }
                }
                scheduleScrollTo(pageIndex, isMassiveJump)
            }
        }
    }

    /** Goes to the page typed in the page field (posted from the field's done action). */
    suspend fun goToPage() = pageGo()

    /**
     * Parses the typed 1-based page number; empty or non-numeric text becomes -1 and falls to the
     * error toast. Example: "5" with 20 pages gives index 4, stored in pendingIndex so later
     * scroll requests end at row 4.
     */
    private suspend fun pageGo() {
        val pageNo = try {
            pageNumberInput?.text?.toString()?.toInt() ?: -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
        val activity = context as? WritingViewActivity ?: return
        val pageCount = activity.navigationController?.getPageCount() ?: return
        // Example: with 20 pages, both 0 and 21 are rejected.
        if (pageNo > 0 && pageNo <= pageCount) {
            val index = pageNo - 1
            pendingIndex = index
            try {
                // A failure here is printed and the activity still moves to the page.
                activity.navigationController?.navigateToPage(index, index, true, true, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity.moveToPage(index, true, false)
            // Focus is cleared and the keyboard hidden only on success; on bad input the text is
            // selected so the user can retype it.
            pageNumberInput?.clearFocus()
            view?.windowToken?.let { windowToken ->
                val manager =
                    requireContext().getSystemService("input_method") as InputMethodManager
                manager.hideSoftInputFromWindow(windowToken, 0)
            }
        } else {
            pageNumberInput?.selectAll()
            Toast.makeText(
                context,
                R.string.wrong_pagemove_range,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
