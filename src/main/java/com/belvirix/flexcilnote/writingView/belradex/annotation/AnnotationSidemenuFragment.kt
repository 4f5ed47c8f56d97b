/*
 * Runs the annotation side menu: a single-column RecyclerView that lists the annotations, links
 * and masking marks of the open document, grouped by page, with filter buttons, a delete-all row,
 * an empty-state layout and a banner. PageListener receives sync callbacks from the activity's
 * PageAnnotationManager and refreshes the list. applyKey and scrollToAnnotation store a target row
 * and post scrollRunnable on the handler, which then posts SmoothScrollRunnable. A swipe or long
 * press on a row goes through handleSwipeMenuOpen, which opens the row's target in the activity
 * and sets suppressScroll so that the key callback this causes does not move the list. The current
 * filter lives in ConfigManager and every method reads it from there, so setFilterType stores it
 * before the adapter rebinds.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.TaskRunnable
import androidx.appcompat.app.u_2
import androidx.cardview.widget.CardView
import androidx.fragment.app.ViewPostRunnable
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.ScrollCenterLayoutManager
import app.control.ViewMetrics
import menu.ItemMenuClickListener
import app.listener.ObjectTouchListener
import app.listener.PopupCloseListener
import app.settings.ConfigManager
import app.share.OpenDocumentCallback
import app.belradex.BallonPopupMenuHandler
import app.belradex.DragListener
import app.belradex.SideFragmentBase
import app.template.ViewClickDispatcher
import app.ui.callbacks.ClickDispatcher
import app.ui.callbacks.UiTaskRunnable
import app.writing.listeners.PageAnnotationManager
import app.writing.listeners.SyncCallbacks
import app.writing.listeners.ViewActionRunnable
import com.amplifyframework.devmenu.StoreBannerClickListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.CustomRecyclerViewVerticalScrollbar
import com.belvirix.flexcilnote.ui.slideup.MaskingFilterBallonLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.touch.OnItemStateChangedListener
import analytics.AnalyticsTracker
import belradex.AnnotationClearAllClickListener
import belradex.AnnotationRefreshRunnable
import app.menu.MenuActionDispatcher
import mark.MaskingMark
import reference.DestinationReference
import app.filemanager.option.AnnotationTool
import app.filemanager.option.PrivacyLevel
import app.click2.DelayedClickAction
import kotlin.math.max

/**
 * The fragment is passed as the listener to the adapter, the swipe-menu dispatcher and several
 * click handlers, which is how those objects reach its public methods.
 */
class AnnotationSidemenuFragment : SideFragmentBase(), AnnotationListener {

    /** The row whose menu is open; cleared when the menu closes. */
    interface AnnotationSelectionState {
        /**
         * Set to true by a long press and back to false in onPopupClosed; isPopupShown returns
         * this value.
         */
        var selected: Boolean
    }

    companion object {
        /**
         * Starting value of pendingScrollPosition, which is the top row of the list.
         */
        const val DEFAULT_INDEX = 0

        /**
         * Maps a list position to a page and opens what that row points at. Each page section that
         * has items takes one header row followed by its item rows, so a header row or a position
         * outside the list returns without doing anything.
         */
        fun handleSwipeMenuOpen(fragment: AnnotationSidemenuFragment, position: Int) {
            val adapter = fragment.adapter ?: return
            val pageIndex: Int = run {
                // In masking mode (when the stroke mode is not PAGE), row 0 has no entry in
                // collectAnnotations, so position p reads entry p-1. Position 0 or a position past
                // the end returns here. If that list is null, the code falls through to the
                // section walk below.
                if (ConfigManager.getToolType() == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.getStrokeMode()) {
                    val pageSections = adapter.getAnnotationManager()?.collectAnnotations()
                    if (pageSections != null) {
                        if (position <= 0 || pageSections.size <= position - 1) {
                            return
                        }
                        return@run pageSections[position - 1].pageSection.pageIndex
                    }
                }
                // prefSum holds the position of the current section's header. For sections with 2
                // and 3 items, the headers sit at rows 0 and 3. For position 5, the first check
                // fails (0+2+1 is not more than 5), prefSum becomes 3, then 3+3+1 > 5 selects item
                // 5-3-1 = 1 of the second section.
                adapter.getAnnotationManager()?.pageAnnotations?.let { sections ->
                    var prefSum: Int = 0
                    for (section in sections) {
                        if (section == null) continue
                        val count = section.countItems(ConfigManager.getToolType())
                        if (count > 0) {
                            // The position is this section's header row. It has no page to open,
                            // so the loop breaks and the return below runs.
                            if (prefSum == position) {
                                break
                            }
                            else if (prefSum + count + 1 > position) {
                                section.getItem(position - prefSum - 1, ConfigManager.getToolType()) ?: continue
                                return@run section.pageIndex
                            }
                            prefSum++
                            prefSum += count
                        }
                    }
                }
                // Reached for a header row or when no section covers the position.
                return
            }

            val annotationItem = adapter.getAnnotationItem(position) ?: return
            // Set before the navigation, so the applyKey call that the navigation triggers is
            // skipped once and the list stays where the user touched it.
            fragment.suppressScroll = true

            val activity: WritingViewActivity
            val documentId: String
            val annotation: MaskingMark
            // In masking mode, the mark comes from the adapter's masking pair, and the document id
            // comes from the activity's PageAnnotationManager. Any missing piece ends the method
            // without opening anything.
            if (fragment.adapter != null && ConfigManager.getToolType() == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.getStrokeMode()) {
                val annoItem = fragment.adapter?.getMaskingPair(position) ?: return
                annotation = annoItem.first ?: return
                val pageAnnotationManager = (fragment.context as? WritingViewActivity)?.pageAnnotationManager ?: return
                documentId = pageAnnotationManager.getDocumentId() ?: return
                activity = fragment.context as? WritingViewActivity ?: return
            }
            else {
                // Link rows open the linked document page instead: the destination for
                // REFERENCE_DEST and the source for other link types. They return before
                // openObjectLink.
                if (annotationItem.linkType != AnnotationItem.LinkType.NONE) {
                    val isRefDest = annotationItem.linkType == AnnotationItem.LinkType.REFERENCE_DEST
                    val destInfo = annotationItem.document?.let { docInfo ->
                        if (isRefDest) docInfo.getDestination() else docInfo.getSource()
                    }
                    (fragment.context as? WritingViewActivity)?.openDocumentPage(destInfo, true)
                    return
                }
                annotation = fragment.adapter?.getMaskingAnnotation(position) ?: return
                val pageAnnotationManager = (fragment.context as? WritingViewActivity)?.pageAnnotationManager ?: return
                documentId = pageAnnotationManager.getDocumentId() ?: return
                activity = fragment.context as? WritingViewActivity ?: return
            }

            // Opens the object by annotation key and object index on the page found above.
            activity.openObjectLink(false, documentId, pageIndex, annotation.getAnnotationKey(), annotationItem.objectIndex)
        }
    }

    private var mainLayout : ViewGroup? = null
    @JvmField
    var recyclerView : AnnotationRecycleView? = null
    private var LayoutManager : GridLayoutManager? = null
    var adapter : AnnotationAdapter? = null
    var scrollbar : CustomRecyclerViewVerticalScrollbar? = null
    /**
     * One-shot flag read by applyKey and scrollToAnnotation. Whichever runs next with a key that
     * is found clears it and skips that one scroll.
     */
    private var suppressScroll = false
    /**
     * Row index shared by scrollRunnable, SmoothScrollRunnable and its stop listener. A later
     * applyKey overwrites it before the delayed runnables read it.
     */
    private var pendingScrollPosition: Int = DEFAULT_INDEX
    private var context: Context? = null
    var popupController : BallonPopupMenuHandler? = null

    // Filter type buttons
    private var filterAnnoButton : Button? = null
    private var filterAllButton : Button? = null
    private var filterLinkButton : Button? = null
    private var filterMaskingButton : Button? = null
    private var deleteAllLayout : View? = null
    private var deleteAllText : TextView? = null

    private var noneAnnotationsLayout: ViewGroup? = null

    /**
     * Bound to the main looper, so scrollRunnable always runs on the UI thread, whichever thread
     * posts it.
     */
    val handler = Handler(Looper.getMainLooper())
    private val swipeMenuCreator = MenuActionDispatcher(7, this)

    /**
     * Smooth-scrolls to pendingScrollPosition with ScrollCenterLayoutManager, used here as the
     * smooth scroller handed to startSmoothScroll.
     */
    private class SmoothScrollRunnable(private val view: AnnotationSidemenuFragment, private val annoScrollAdjustOffset: Int) : Runnable {

        private class ScrollDoneListener(private val view: AnnotationSidemenuFragment, private val annoScrollAdjustOffset: Int) : ScrollCenterLayoutManager.ScrollStopListener {

            override fun onScrollStop() {
                // Only for the first two rows: once the scroll stops, a negative dy of
                // annoScrollAdjustOffset pulls the content down by that many pixels.
                if (view.pendingScrollPosition <= 1) {
                    view.recyclerView?.scrollBy(0, -annoScrollAdjustOffset)
                }
            }
        }

        override fun run() {
            try {
                // requireContext throws IllegalStateException once the fragment is detached, so a
                // delayed run after the view is gone does nothing.
                val context = view.requireContext()
                val scroller = ScrollCenterLayoutManager(context, true)
                scroller.setTargetPosition(view.pendingScrollPosition)
                view.recyclerView?.layoutManager?.startSmoothScroll(scroller)

                val doneListener = ScrollDoneListener(view, annoScrollAdjustOffset)
                scroller.listener = doneListener
            } catch (e: IllegalStateException) {
                // context is null...
            }
        }
    }

    /**
     * Jumps close to pendingScrollPosition first, then smooth-scrolls the rest of the way.
     * Positions at or beyond itemCount are ignored.
     */
    val scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            val itemCount = adapter?.itemCount ?: 0
            if (itemCount > pendingScrollPosition) {
                val firstPosition : Int = LayoutManager?.findFirstVisibleItemPosition() ?: 0
                val lastPosition : Int= LayoutManager?.findLastVisibleItemPosition() ?: 0
                val itemBackgroundColor: AnnotationTool = ConfigManager.getToolSettings().getAnnotationTool()
                // Masking rows get a 50 px correction that the stop listener applies near the top
                // of the list. The other filters use 0.
                val annoScrollAdjustOffset = if (itemBackgroundColor == AnnotationTool.MASKING) 50 else 0
                // Hides the custom scrollbar while the list moves under program control.
                scrollbar?.setScrollForceGone(true)

                // Example: first visible row 100, last visible row 110, target 50. The gap of 50
                // is more than 20, so the list jumps to row 60, and the smooth scroll only covers
                // ten rows. With a gap of 20 or less, there is no jump.
                if (pendingScrollPosition < firstPosition) {
                    // far above the visible range: jump near the target before smooth scrolling
                    val visibleItemCount = max(lastPosition - firstPosition, 0)
                    if (firstPosition - pendingScrollPosition > 20) {
                        recyclerView?.scrollToPosition(pendingScrollPosition + visibleItemCount)
                    }
                }
                else {
                    // The target is at or below the first visible row, so scrollToPosition brings
                    // it on screen before the smooth scroll.
                    recyclerView?.scrollToPosition(pendingScrollPosition)
                }
                // The 100 ms delay lets the jump lay out before the smooth scroller measures from
                // the new position.
                recyclerView?.postDelayed(SmoothScrollRunnable(this@AnnotationSidemenuFragment, annoScrollAdjustOffset), 100)
            }
        }
    }

    /**
     * Item state changes from the swipe recycler are accepted and ignored.
     */
    private class ItemStateListener : OnItemStateChangedListener {
        override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
        }
    }

    /**
     * Registered on the activity's PageAnnotationManager in onViewCreated, so the list follows the
     * page sync cycle.
     */
    inner class PageListener : SyncCallbacks {
        override fun onStart() {
            updateFreeBanner()
        }

        override fun onSuccess(pageKey: String) {
            // A successful sync refreshes the list only while it is visible. A failure below posts
            // the same refresh without this check.
            recyclerView?.takeIf { it.visibility == View.VISIBLE } ?: return
            view?.post(ViewPostRunnable(this@AnnotationSidemenuFragment, 24, pageKey))
        }

        override fun onFailure(pageKey: String) {
            // A page's save reports here on the file thread: the list reloads on the main thread.
            view?.post(ViewPostRunnable(this@AnnotationSidemenuFragment, 24, pageKey))
        }

        override fun onCancel() {
            // Cancellation rebinds every row and recomputes the empty-state and delete-all
            // visibility.
            adapter?.notifyDataSetChanged()
            updateVisibility()
        }

        override fun onFinish() {
            // Drops any scroll still pending, so it cannot fire after the sync finishes.
            handler.removeCallbacks(scrollRunnable)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sidemenu_annotation_layout, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        noneAnnotationsLayout = view.findViewById<View>(R.id.id_none_annotations_layout) as? ViewGroup

        mainLayout = view.findViewById<View>(R.id.id_anno_main_layout) as? ViewGroup
        recyclerView = view.findViewById<AnnotationRecycleView>(R.id.id_annotation_recyclerview)
        scrollbar = view.findViewById<CustomRecyclerViewVerticalScrollbar>(R.id.id_annotation_recyclerview_scrollbar)

        try {
            context = this.requireContext()
        } catch (_: IllegalStateException) {
        }
        // From here on, the context field is set; the methods below read it with a safe cast to
        // WritingViewActivity.
        val context = requireContext()
        this.context = context
        // A grid with one column, so it behaves as a vertical list. The same instance goes to the
        // adapter and to the RecyclerView.
        LayoutManager = GridLayoutManager(context, 1)
        adapter = AnnotationAdapter(context, LayoutManager!!, this)
        val pageAnnotationManager: PageAnnotationManager? = ((context as? WritingViewActivity)?.pageAnnotationManager)
        pageAnnotationManager?.pageListener = PageListener()

        recyclerView?.setLayoutManager(LayoutManager)
        recyclerView?.setOnItemStateChangedListener(ItemStateListener())
        // Opening a swipe menu navigates to the row in the same way as a long press.
        recyclerView?.setListener(object : SwipeMenuLayout.SwipeSelectorListener {
            override fun onOpendSwipeMenu(position: Int) {
                handleSwipeMenuOpen(this@AnnotationSidemenuFragment, position)
            }
        })
        recyclerView?.setSwipeMenuCreator(swipeMenuCreator)
        recyclerView?.setOnItemMenuClickListener(ItemMenuClickListener(pageAnnotationManager, view, this))
        // Attached after the layout manager and the listeners; the adapter then gets a reference
        // back to the view.
        recyclerView?.setAdapter(adapter)
        adapter?.setRecyclerView(recyclerView)

        // The long-press listener keeps the pressed row's bounds in hitRect and its popup state in
        // selected, so the RecyclerView can ask whether a touch falls on the highlighted row.
        recyclerView?.longClickPopupListener = (object : DragListener, AnnotationSelectionState {
            private val hitRect = Rect()
            override var selected = false
            override fun onPopupHide() {
                popupController?.hide()
            }

            override fun isPopupShown(): Boolean {
                return selected
            }

            override fun onPopupClosed() {
                popupController?.dismiss()
                selected = false
            }

            override fun onLongPress(position: Int, item: View) {
                try {
                    // Refreshes the pressed row on the next frame. An IndexOutOfBoundsException
                    // from posting is swallowed, so the popup is still shown.
                    item.post(AnnotationRefreshRunnable(this@AnnotationSidemenuFragment, position, 1))
                } catch (e: IndexOutOfBoundsException) {
                }

                handleSwipeMenuOpen(this@AnnotationSidemenuFragment, position)

                // Converts the row's screen rectangle into RecyclerView coordinates, because
                // isTouchInside receives points relative to the list.
                val rvWindowPos = Rect()
                recyclerView?.getGlobalVisibleRect(rvWindowPos)
                item.getGlobalVisibleRect(hitRect)
                hitRect.offset(-rvWindowPos.left, -rvWindowPos.top)
                // A negative inset grows the rectangle: at density 2, hitInset is -12, so the hit
                // area extends 12 px beyond each edge of the row.
                val hitInset = (-6 * ViewMetrics.getDensity()).toInt()
                hitRect.inset(hitInset, hitInset)
                selected = true
                // The popup gets one action to highlight this row and another that resets the row
                // and this listener's selected flag.
                popupController?.show(item, ItemHighlightAction(position, this@AnnotationSidemenuFragment, item), ItemSelectionResetAction(item, this))
            }

            // A null point counts as outside. Coordinates are truncated to whole pixels before the
            // hitRect test.
            override fun isTouchInside(pt: PointF?): Boolean {
                if (pt == null) return false
                val x = pt.x.toInt()
                val y = pt.y.toInt()
                return hitRect.contains(x, y)
            }
        })

        scrollbar?.setRecyclerView(recyclerView)
        // The non-null assertion throws if the layout has no scrollbar view.
        recyclerView?.addOnScrollListener( CustomRecyclerViewVerticalScrollbar.ScrollListener(scrollbar!!))

        // filter button click event
        filterAnnoButton = view.findViewById(R.id.id_side_anno_filterbtn_anno)
        filterAnnoButton?.setOnClickListener(AnnotationClearAllClickListener(this, 0))

        filterAllButton = view.findViewById(R.id.id_side_anno_filterbtn_all)
        filterAllButton?.setOnClickListener(DelayedClickAction(23, this))

        filterLinkButton = view.findViewById(R.id.id_side_anno_filterbtn_link)
        filterLinkButton?.setOnClickListener(ViewClickDispatcher(5, this))

        filterMaskingButton = view.findViewById(R.id.id_side_anno_filterbtn_masking)
        filterMaskingButton?.setOnClickListener(ClickDispatcher(26, this))

        deleteAllLayout = view.findViewById(R.id.id_deleteall_annotations)
        deleteAllLayout?.setOnClickListener(AnnotationClearAllClickListener(this, 1))

        deleteAllText = view.findViewById<View>(R.id.id_deleteall_annotations_text) as? TextView

        // Runs after all four buttons and the delete-all views are found, because it colours those
        // fields and sets their text.
        updateFilterButtons()

        val gotoTrialCardView = view.findViewById<View>(R.id.id_btn_goto_trial) as? CardView
        gotoTrialCardView?.setOnClickListener(DelayedClickAction(24, pageAnnotationManager))
        // The banner check runs first and may hide the delete-all row. updateVisibility then sets
        // the empty-state and main layouts.
        updateFreeBanner()
        updateVisibility()
        view.postDelayed(UiTaskRunnable(12, this), 1000)

        recyclerView?.setOnTouchListener(ObjectTouchListener(1, this))
    }

    /**
     * Debounced scroll to the row whose key matches. An unknown key returns before the
     * suppressScroll flag is read, so the flag stays set.
     */
    override fun applyKey(key: String) {

        val position = adapter?.findPositionByKey(key) ?: -1
        if (position < 0) return

        if (suppressScroll) {
            suppressScroll = false
            return
        }

        pendingScrollPosition = position
        // Removing the pending runnable before posting means rapid calls within 350 ms collapse
        // into one scroll to the last key.
        handler.removeCallbacks(scrollRunnable)
        handler.postDelayed(scrollRunnable, 350)
    }

    /**
     * Clears the highlighted row without rebinding the list.
     */
    override fun hideContent() {
        adapter?.let {
            it.selectedView?.isSelected = false
            it.selectedView = null
            it.selectedPosition = -1
        }
    }

    /**
     * Follows the same path as applyKey: it shares the one-shot suppressScroll check and the 350
     * ms debounce.
     */
    fun scrollToAnnotation(annoId: String) {
        val position = adapter?.findPositionByKey(annoId) ?: -1
        if (position < 0) return

        if (suppressScroll) {
            suppressScroll = false
            return
        }

        pendingScrollPosition = position
        handler.removeCallbacks(scrollRunnable)
        handler.postDelayed(scrollRunnable, 350)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun updateVisibility() {

        // True when an adapter exists and no section has any item under the ALL count, or when it
        // has no section list. That shows the empty-state layout. With no adapter, the value is
        // false and the main layout stays visible.
        val available = adapter?.let { it ->
            val sections: List<AnnotationPage?>? = it.getAnnotationManager()?.pageAnnotations

            sections?.none { section ->
                section != null && (0 < section.countItems(AnnotationTool.ALL))
            } ?: true

        } ?: false

        if (available) {
            noneAnnotationsLayout?.visibility = View.VISIBLE
            mainLayout?.visibility = View.GONE
        }
        else {
            noneAnnotationsLayout?.visibility = View.GONE
            mainLayout?.visibility = View.VISIBLE
        }
        // The delete-all row follows the item count after every visibility change.
        updateDeleteAllVisibility()
    }

    /**
     * Clears the selection, then acts on the row by filter. In masking mode, it reveals the mark
     * with the pair's second value. On a link row, it asks for confirmation first. Any other row
     * is revealed with the page key of its section.
     */
    fun deleteItem(position: Int, bySlide: Boolean) {
        adapter?.let {
            it.selectedView?.isSelected = false
            it.selectedView = null
            it.selectedPosition = -1
        }

        if (adapter != null && ConfigManager.getToolType() == AnnotationTool.MASKING && PrivacyLevel.PAGE != ConfigManager.getStrokeMode()) {
            val maskingPair = adapter!!.getMaskingPair(position) ?: return
            val destMark: MaskingMark = maskingPair.first ?: return

            (context as? WritingViewActivity)?.let { activity ->
                activity.revealAnnotation(destMark.getType(), destMark.getAnnotationKey(), maskingPair.second)
            }
        } else {
            // A row that carries a document reference is a link. Removing it goes through the
            // activity's confirm dialog, whose callback receives the document reference.
            val docInfo = this.adapter?.getAnnotationItem(position)?.document
            if (docInfo != null) {
                (requireContext() as? WritingViewActivity)?.let { activity ->
                    activity.showConfirmDialog(
                        R.string.disconnect_annotation_link_title, R.string.disconnect_annotation_link_msg,
                        R.string.delete, activity.resources.getColor(R.color.colorTextDeleteRed, null),
                        R.string.cancel, null, OpenDocumentCallback(activity, docInfo)
                    )
                }
            } else {
                val item = this.adapter?.getMaskingAnnotation(position) ?: return
                val annotationKey = item.getAnnotationKey()
                var pdfName: String? = null
                // Uses the same header-plus-items walk as handleSwipeMenuOpen to find the
                // section's pageKey. On a header row, the walk breaks and pdfName stays null.
                adapter?.getAnnotationManager()?.pageAnnotations?.let {
                    var cnt = 0
                    for (section in it) {
                        val annotationCount = section?.countItems(ConfigManager.getToolType()) ?: 0
                        if (0 < annotationCount) {
                            if (cnt == position) {
                                break
                            } else if (cnt + annotationCount + 1 > position) {
                                pdfName = section?.pageKey
                                break
                            }
                            cnt++
                            cnt += annotationCount
                        }
                    }
                }
                (context as? WritingViewActivity)?.revealAnnotation(item.getType(), annotationKey, pdfName)
            }
        }

        // Any failure while logging is printed and dropped, so it cannot undo or block the action
        // above. The event value tells a slide apart from a long press.
        try {
            val key = if (bySlide) "dev_SideDeleteItem_Slide" else "dev_SideDeleteItem_LongPress"
            val bundle: Bundle = Bundle().apply {
                putString("stringValue", key)
                putString("osValue", "android")
            }
            AnalyticsTracker.getInstance().logEvent("belvirix_dev_event", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun openDocumentPage(documentReference: DestinationReference?, isOpen: Boolean) {
        // Keeps the list in place when the activity reports the newly opened page back through
        // applyKey.
        suppressScroll = true
        (context as? WritingViewActivity)?.openDocumentPage(documentReference, isOpen)
        view?.post(ViewActionRunnable(2, this))
    }

    override fun openObjectLink(pageIndex: Int, docKey: String, objectKey: String, objectIndex: Int) {
        // Same as openDocumentPage: the navigation's key callback will not scroll the list.
        suppressScroll = true
        (context as? WritingViewActivity)?.openObjectLink(false, docKey, pageIndex, objectKey, objectIndex)
        view?.post(TaskRunnable(29, this))
    }

    override fun showMaskingFilterBallon(view: View) {
        // The tapped view's screen rectangle anchors the balloon. Its size comes from dimension
        // resources, and both sides fall back to 0 when the context is not a WritingViewActivity.
        val innerViewRect = Rect()
        view.getGlobalVisibleRect(innerViewRect)
        val containerSize = SizeF((context as? WritingViewActivity)?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_width) ?: 0f, (context as? WritingViewActivity)?.resources?.getDimension(R.dimen.docitem_popupmenu_ballon_height) ?: 0f)

        val popupContainer = (context as? WritingViewActivity)?.ballonPopupContainer
        val inflatedView = popupContainer?.inflateContent(R.layout.ballon_sidemenu_masking_filter_layout, ViewMetrics.getScreenSize(), true)

        (inflatedView as? MaskingFilterBallonLayout)?.let { maskingFilterBallonLayout ->
            maskingFilterBallonLayout.setListener(object : PopupCloseListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onClose() {
                    adapter?.notifyDataSetChanged()
                }
            })
            popupContainer?.show(innerViewRect, maskingFilterBallonLayout, containerSize, true)
        }
    }

    /**
     * The tool setting is stored only when an adapter exists, and before notifyDataSetChanged, so
     * the rebind reads the new filter.
     */
    fun setFilterType(type: AnnotationTool) {

        adapter?.let {
            it.selectedView?.isSelected = false
            it.selectedPosition = -1
            ConfigManager.getToolSettings().setAnnotationTool(type)
            it.notifyDataSetChanged()
        }
        // Row positions change with the filter, so the list returns to the top instead of keeping
        // a stale offset.
        LayoutManager?.scrollToPositionWithOffset(0, 0)

        updateFilterButtons()
    }

    /**
     * Scrolls to the first item of the page shown in the side container. Nothing happens if the
     * activity, the PDF view or that key is missing.
     */
    fun scrollToCurrentAnnotation() {

        val pageIndex = (context as? WritingViewActivity)?.sideContainer?.currentIndex ?: return
        val firstAnnoKey = (context as? WritingViewActivity)?.writingFragment?.pdfView?.getPageFirstItemText(pageIndex) ?: return
        scrollToAnnotation(firstAnnoKey)
    }

    /**
     * Highlights the button that matches the stored filter and sets the delete-all label to match.
     * ALL, and any other value, uses the generic clear-all text.
     */
    fun updateFilterButtons() {

        adapter ?: return
        context?.let { ctx ->
            val resource = ctx.resources ?: return
            val textColorNormal = resource.getColor(R.color.color_writing_sidemenu_anno_filtertext_normal, null)
            val textColorSelected = resource.getColor(R.color.color_writing_sidemenu_anno_filtertext_selected, null)

            val isAnnotationSelected = ConfigManager.getToolType() == AnnotationTool.ANNOTATION
            filterAnnoButton?.setTextColor(if (isAnnotationSelected) textColorSelected else textColorNormal)

            val isAllSelected = ConfigManager.getToolType() == AnnotationTool.ALL
            filterAllButton?.setTextColor(if (isAllSelected) textColorSelected else textColorNormal)

            val isLinkSelected = ConfigManager.getToolType() == AnnotationTool.LINK
            filterLinkButton?.setTextColor(if (isLinkSelected) textColorSelected else textColorNormal)

            val isMaskingSelected = ConfigManager.getToolType() == AnnotationTool.MASKING
            filterMaskingButton?.setTextColor(if (isMaskingSelected) textColorSelected else textColorNormal)

            if (ConfigManager.getToolType() == AnnotationTool.LINK) {
                deleteAllText?.text = getString(R.string.side_annotation_delete_link_all)
            }
            else if (ConfigManager.getToolType() == AnnotationTool.ANNOTATION) {
                deleteAllText?.text = getString(R.string.side_annotation_delete_annotation_all)
            }
            else if (ConfigManager.getToolType() == AnnotationTool.MASKING) {
                deleteAllText?.text = getString(R.string.side_annotation_delete_masking_all)
            }
            else {
                deleteAllText?.text = resource.getText(R.string.clear_all_annotations)
            }
        }
        // Runs even when the context is null, as long as an adapter exists.
        updateDeleteAllVisibility()
    }

    /**
     * With a null adapter, the comparison is false, so the delete-all row stays visible.
     */
    fun updateDeleteAllVisibility() {
        val isEmpty = adapter?.getItemCount() == 0
        deleteAllLayout?.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * Looks up both views by id on every call. When u_2.g is true, it hides delete-all and shows
     * the banner with its click handler. Otherwise it recomputes the normal layout.
     */
    fun updateFreeBanner() {
        val deleteAllLayout = view?.findViewById<View>(R.id.id_deleteall_annotations)
        val annotationFreeBanner = view?.findViewById<View>(R.id.id_annotation_freebanner)

        if (u_2.g) {
            deleteAllLayout?.visibility = View.GONE
            annotationFreeBanner?.visibility = View.VISIBLE
            annotationFreeBanner?.setOnClickListener(StoreBannerClickListener(8))
        }
        else {
            // updateVisibility also restores the delete-all row, since the other branch may have
            // hidden it.
            updateVisibility()
            annotationFreeBanner?.visibility = View.GONE
        }
    }

}
