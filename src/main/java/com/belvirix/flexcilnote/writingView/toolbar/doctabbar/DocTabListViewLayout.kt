/*
 * A FrameLayout that shows recent documents as a single horizontal row of tabs that can be
 * reordered by dragging. onFinishInflate builds the DragItemRecyclerView and the DragItemOverlay,
 * adds them as children 0 and 1, and attaches a DocTabAdapter whose store is this layout. While
 * the recycler reports a drag, touch events are taken here and passed to it. scrollToDocument
 * rebuilds the adapter list from RecentDocuments.recentKeys and, when the selection changes, posts
 * a delayed task with the new index. addTab and removeTab pass keys to listener. Most setters use
 * !!, so they must run after inflation.
 */
package com.belvirix.flexcilnote.writingView.toolbar.doctabbar

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView
import app.doctab.DocTabAdapter
import app.doctab.DocTabAdapterListener
import app.doctab.DocTabDragCallback
import app.doctab.DocTabDragListener
import app.doctab.DocTabStore
import app.document.core.RecentDocuments
import kc.BaseDocTabAdapter
import dragitem.DragItemOverlay
import draglist.SwipeDismissListener
import app.sticker.DelayedViewTask
import util.IdPair

class DocTabListViewLayout : FrameLayout, DocTabStore {

    interface DragListListener {
    }

    interface DragListCallback {
    }

    companion object {
        const val ZERO = 0
    }

    /**
     * Stays null until onFinishInflate, so any !! use before that throws.
     */
    @JvmField var dragRecyclerView: DragItemRecyclerView? = null
    /**
     * Its view is always child index 1, which setCustomDragItem relies on when it removes that
     * child.
     */
    @JvmField var dragItem: DragItemOverlay? = null
    @JvmField var swipeListener: SwipeDismissListener? = null
    /**
     * Updated on every event that passes through handleTouchEvent, including events that are not
     * consumed.
     */
    @JvmField var lastTouchX = 0.0f
    @JvmField var lastTouchY = 0.0f
    @JvmField var tabAdapter: DocTabAdapter? = null
    /**
     * Replaced through setListener. addTab and removeTab send keys here as selected and closed
     * events.
     */
    @JvmField var listener: DocTabDragCallback? = null

    /** The tab events' receiver, under the name the drag listener reads. */
    val tabDragCallback: DocTabDragCallback?
        get() = listener

    override fun getTabCount(): Int = width

    override fun addTab(key: String?) {
        listener?.onTabSelected(key)
    }

    override fun removeTab(key: String?) {
        listener?.onTabClosed(key)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // While an item is being dragged, the layout consumes the touch stream and drives the drag.
    private fun handleTouchEvent(event: MotionEvent): Boolean {
        lastTouchX = event.x
        lastTouchY = event.y

        // Throws if touches arrive before onFinishInflate has created the recycler.
        val recycler = dragRecyclerView!!
        if (recycler.isDragging()) {
            when (event.action) {
                MotionEvent.ACTION_MOVE -> recycler.onDragging(event.x, event.y)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> recycler.onDragEnded(event.x, event.y)
            }
            // From onInterceptTouchEvent this takes the rest of the stream away from the children,
            // so the drag follows the finger anywhere in the layout.
            return true
        }
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return handleTouchEvent(event) || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return handleTouchEvent(event) || super.onTouchEvent(event)
    }

    fun scrollToDocument(url: String?) {
        // No other method here reassigns the animator, so item animations stay off after the first
        // call.
        dragRecyclerView?.itemAnimator = null

        var selectedKeyIndex = -1
        var pageSelected = false
        val currentAdapter = tabAdapter

        // Example: currentKey "a" and url "b" sets currentKey to "b" and marks a selection. A null
        // url, or one equal to currentKey, schedules nothing.
        if (url != null && currentAdapter?.currentKey != url) {
            currentAdapter?.currentKey = url
            pageSelected = true
        }

        if (currentAdapter != null) {
            val listUrls = RecentDocuments.recentKeys
            val newData = ArrayList<IdPair<Long, String>>()
            // Ids are positions. Keys ["x","y"] become (0,"x") and (1,"y"), so an id follows the
            // slot rather than the document.
            for (i in listUrls.indices) {
                newData.add(IdPair(i.toLong(), listUrls[i]))
            }
            currentAdapter.itemList = newData
            currentAdapter.updateDataIfChanged()
            // Runs whatever updateDataIfChanged returns, so the list is always fully rebound.
            currentAdapter.notifyDataSetChanged()
        }

        if (pageSelected && currentAdapter != null && url != null) {
            val dataList = currentAdapter.itemList
            // Takes the first match. If url is not among the recent keys, the index stays -1 and
            // nothing is posted.
            for (i in dataList.indices) {
                if (dataList[i].second == url) {
                    selectedKeyIndex = i
                    break
                }
            }
        }

        if (selectedKeyIndex >= 0) {
            // Runs on this view's handler 100 ms later, with the found index.
            postDelayed(DelayedViewTask(this, selectedKeyIndex, 3), 100L)
        }
    }

    val recyclerView: DragItemRecyclerView?
        get() = dragRecyclerView

    /**
     * Returns 0 before inflation, when there is no adapter.
     */
    val itemCount: Int
        get() = tabAdapter?.getItemCount() ?: 0

    @JvmName("itemCountNow")
    fun getItemCount(): Int = itemCount

    override fun onFinishInflate() {
        super.onFinishInflate()
        dragItem = DragItemOverlay(context).apply {
            setSnapToPadding(true)
        }

        // Inflated without attaching and then added explicitly, so the recycler is child 0.
        val view = LayoutInflater.from(context).inflate(R.layout.drag_item_recycler_view, this, false)
        dragRecyclerView = (view as DragItemRecyclerView).apply {
            // Keeps a second finger's events from going to another child while a drag is active.
            setMotionEventSplittingEnabled(false)
            itemAnimator = DefaultItemAnimator()
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setDragItemListener(DocTabDragListener(this@DocTabListViewLayout))
            setDragItemCallback(DocTabDragItemCallback(this@DocTabListViewLayout))
        }

        dragRecyclerView?.setDragItem(dragItem)

        addView(dragRecyclerView)
        // Added after the list, so the dragged copy draws above the tabs.
        addView(dragItem!!.getDragView())

        val newAdapter = DocTabAdapter()
        tabAdapter = newAdapter
        dragRecyclerView!!.apply {
            setHasFixedSize(true)
            setAdapter(newAdapter)
        }

        newAdapter.dragListener = DocTabAdapterListener(this)

        // One span with horizontal orientation gives a single row that scrolls sideways.
        setLayoutManager(GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false))

        // Gives the adapter this layout as its DocTabStore for the tab callbacks above.
        tabAdapter!!.store = this
        setCanDragHorizontally(true)
        setCanDragVertically(true)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val currentAdapter = tabAdapter
        // Rebinds only when the adapter reports that its data changed.
        if (currentAdapter?.updateDataIfChanged() == true) {
            currentAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Converts the overlay view's local x and y to screen coordinates using the recycler's
     * visible-rect origin. Example: a view at (10,5) inside a rect at (0,200) gives (10,205). With
     * no recycler the rect stays zero and the point is not shifted.
     */
    fun getDraggingViewPos(): PointF? {
        val dragView = dragItem?.getDragView() ?: return null
        val point = PointF(dragView.x, dragView.y)
        val rect = Rect()
        dragRecyclerView?.getGlobalVisibleRect(rect)
        point.offset(rect.left.toFloat(), rect.top.toFloat())
        return point
    }

    fun setDragEnabled(enabled: Boolean) = dragRecyclerView!!.setDragEnabled(enabled)

    fun setDisableReorderWhenDragging(disable: Boolean) = dragRecyclerView!!.setDisableReorderWhenDragging(disable)

    fun setCanNotDragAboveTopItem(can: Boolean) = dragRecyclerView!!.setCanNotDragAboveTopItem(can)

    fun setCanNotDragBelowBottomItem(can: Boolean) = dragRecyclerView!!.setCanNotDragBelowBottomItem(can)

    fun setCanDragHorizontally(can: Boolean) = dragItem!!.setCanDragHorizontally(can)

    fun setCanDragVertically(can: Boolean) = dragItem!!.setCanDragVertically(can)

    fun setSnapDragItemToTouch(snap: Boolean) = dragItem!!.setSnapToTouch(snap)

    fun setScrollingEnabled(enabled: Boolean) {
        dragRecyclerView!!.setScrollingEnabled(enabled)
    }

    fun setCustomDragItem(customDragItem: DragItemOverlay?) {
        // Removes the old drag view at index 1 and copies its drag and snap flags to the new item.
        // A null argument gives a fresh default overlay.
        removeViewAt(1)
        val newDragItem = customDragItem ?: DragItemOverlay(context)
        newDragItem.setCanDragHorizontally(dragItem!!.canDragHorizontally())
        newDragItem.setCanDragVertically(dragItem!!.canDragVertically())
        newDragItem.setSnapToTouch(dragItem!!.isSnapToTouch())
        dragItem = newDragItem
        dragRecyclerView!!.setDragItem(dragItem)
        addView(dragItem!!.getDragView())
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        dragRecyclerView!!.setLayoutManager(layoutManager)
    }

    // Detaches the swipe helper and reattaches it to the list only when a callback is given.
    fun setSwipeListener(swipeCallback: SwipeDismissListener.SwipeCallback?) {
        if (swipeListener == null) {
            // Created once with the application context and then reused across calls.
            swipeListener = SwipeDismissListener(context.applicationContext)
        }
        val helper = swipeListener!!
        val attached = helper.recyclerView
        if (attached != null) {
            attached.removeOnItemTouchListener(helper)
            attached.removeOnScrollListener(helper)
        }
        helper.recyclerView = null
        if (swipeCallback != null) {
            val swipeHelper = swipeListener!!
            swipeHelper.recyclerView = dragRecyclerView
            swipeHelper.recyclerView!!.addOnItemTouchListener(swipeHelper)
            swipeHelper.recyclerView!!.addOnScrollListener(swipeHelper)
            // The slop comes from the device configuration for the recycler's context.
            swipeHelper.touchSlop = ViewConfiguration.get(swipeHelper.recyclerView!!.context).scaledTouchSlop
        }
    }

    fun setListener(docTabDragCallback: DocTabDragCallback?) {
        listener = docTabDragCallback
    }

    fun setDragListCallback(dragListCallback: DragListCallback?) {
    }

    fun setDragListListener(dragListListener: DragListListener?) {
    }

    /**
     * Null when there is no recycler or no adapter. An adapter of any other type throws
     * ClassCastException.
     */
    val adapter: BaseDocTabAdapter<*, *>?
        get() = dragRecyclerView?.adapter as BaseDocTabAdapter<*, *>?

    @JvmName("documentKeyListNow")
    fun getDocumentKeyList(): List<String>? = documentKeyList

    val documentKeyList: List<String>?
        get() {
            // Null when there is no adapter. Entries with a null key are skipped, so the result
            // can be shorter than itemList.
            val data = tabAdapter?.itemList ?: return null
            val documentKeys = ArrayList<String>()
            for (element in data) {
                val key = element.second
                if (key != null) {
                    documentKeys.add(key)
                }
            }
            return documentKeys
        }

    @JvmName("draggingDocKeyNow")
    fun getDraggingDocKey(): String? = draggingDocKey

    val draggingDocKey: String?
        get() {
            val dragRecycler = dragRecyclerView
            if (dragRecycler != null) {
                val dragItemPos = dragRecycler.getDragItemPostion()
                val currentAdapter = tabAdapter
                // Any drag position outside the adapter list, negative or too large, gives null.
                if (currentAdapter != null && dragItemPos >= 0 && dragItemPos < currentAdapter.itemList.size) {
                    return currentAdapter.itemList[dragItemPos].second
                }
            }
            return null
        }

}
