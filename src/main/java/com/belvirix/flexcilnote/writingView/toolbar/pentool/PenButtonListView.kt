/*
 * Hosts the pen buttons in a single-row horizontal recycler and lets them be dragged. It snapshots
 * the dragged item and reports each stage of the drag to a StrokeRenderer. onFinishInflate wires
 * everything: it finds the recycler by id and creates the grid layout manager, the PenToolAdapter
 * and the DragItemOverlay, whose view is added on top. While the recycler reports a drag,
 * handleDragTouch takes the touch stream from both intercept and touch handling and passes moves
 * and the release to the recycler, which calls back into the drag listener. Positions sent out are
 * shifted by the recycler's on-screen visible rect. Subclasses size the recycler in updateLayout.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import app.drawing3.PenToolAdapter
import app.drawing3.PenToolDragListener
import app.drawing3.StrokeRenderer
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView
import dragitem.DragItemOverlay

open class PenButtonListView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class CompactMode() {
        SMALL, MIDDLE_3, MIDDLE_5, FULL
    }

    var penToolDraggingListener: StrokeRenderer? = null

    /**
     * Every assignment runs updateLayout, even the same value. The FULL default set here does not
     * go through the setter.
     */
    var compactMode: CompactMode = CompactMode.FULL
        set(value) {
            field = value
            updateLayout()
        }

    var gridLayoutManager: GridLayoutManager? = null
    @JvmField var itemListAdapter: PenToolAdapter? = null
    var itemRecyclerView: PenButtonRecyclerView? = null

    /**
     * This does nothing in the base class. FloatingPenButtonListView overrides it to set the
     * recycler width.
     */
    open fun updateLayout() {

    }

    /**
     * The JvmName keeps this function apart on the JVM from the setCompactMode setter generated
     * for the property.
     */
    @JvmName("applyCompactMode")
    fun setCompactMode(mode: CompactMode) {
        compactMode = mode
    }

    /** Receives the pen buttons dragged out of the list. */
    @JvmName("attachPenToolDraggingListener")
    fun setPenToolDraggingListener(listener: StrokeRenderer?) {
        // This matches assigning the property, and the JvmName keeps it clear of the property's
        // generated setter.
        penToolDraggingListener = listener
    }

    /** Reloads the pens from the pen manager. */
    fun refresh() = invalidateAdapter()

    /**
     * This only reloads the list; redrawing is left to callers such as refreshAdapterData.
     */
    fun invalidateAdapter(){
        itemListAdapter?.loadItemList()
    }

    /**
     * Space held by the parent that the floating subclass takes off the pens' room; it is 0 until
     * set.
     */
    var parentRemainArea: Float = 0.0F

    companion object {
        const val INITIAL_VALUE = 0
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A null configuration skips the relayout.
        newConfig?.let {
            updateLayout()
        }

    }

    // logic for drag
    var dragItem: DragItemOverlay? = null

    /**
     * The last touch position in this view's coordinates, written by handleDragTouch for every
     * event.
     */
    var touchX: Float = 0F
    var touchY: Float = 0F

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The safe cast yields null if the id is missing or of another type, and the later
        // non-null asserts then throw.
        itemRecyclerView = findViewById<View>(R.id.id_pencollection_recyclerview) as? PenButtonRecyclerView

        // Without splitting, one gesture stays with one child, so two fingers cannot start two
        // item drags.
        itemRecyclerView?.setMotionEventSplittingEnabled(false)
        itemRecyclerView?.setItemAnimator(DefaultItemAnimator())

        itemRecyclerView?.setVerticalScrollBarEnabled(false)
        itemRecyclerView?.setHorizontalScrollBarEnabled(false)

        // drag listener 설정
        itemRecyclerView?.setDragItemListener(object : DragItemRecyclerView.DragItemListener {
            // The start index of the drag, kept so move and end can report where the pen came
            // from.
            var fromIndex = 0

            override fun onDragStart(xPos: Float, yPos: Float, position: Int) {
                // This stops ancestors such as a scrolling toolbar from taking the drag gesture
                // away.
                parent.requestDisallowInterceptTouchEvent(true)
                fromIndex = position
                itemRecyclerView?.setItemAnimator(DefaultItemAnimator())

                val bmp = dragItem?.dragItemView?.let {
                    // A zero-sized drag view gives no bitmap, because a bitmap cannot be created
                    // with a zero dimension.
                    if(it.width != 0 && it.height != 0) {
                        val image = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(image)

                        dragItem?.dragItemView?.draw(canvas)
                        image
                    } else {
                        null
                    }
                }

                val itemPos = getDraggingViewPos()
                val offset = if (itemPos != null) {
                    PointF(itemPos.x, itemPos.y)
                } else {
                    null
                }

                // The renderer gets the snapshot, the overlay's screen-shifted position, the start
                // position and the touch point.
                penToolDraggingListener?.drawBitmap(bmp, itemPos, position, xPos, yPos, true)
            }

            override fun onDragPoint(xPos: Float, yPos: Float, position: Int) {
                val offset = getDraggingViewPos()
                penToolDraggingListener?.addPoint(offset, position, xPos, yPos, true)
            }

            override fun onDragMove(xPos: Float, yPos: Float, position: Int) {
                // A move reports both the start index and the current position, so the renderer
                // can tell where the pen was taken from.
                penToolDraggingListener?.drawPoint(fromIndex, position, xPos, yPos, true)
            }

            override fun onDragEnd(xPos: Float, yPos: Float, position: Int) {
                var offset: PointF? = null
                // The holder is null when the drop position is not laid out, and then the renderer
                // receives a null offset.
                val holder = itemRecyclerView?.findViewHolderForAdapterPosition(position)
                val itemX = holder?.itemView?.x
                val itemY = holder?.itemView?.y
                if(itemX != null && itemY != null) {
                    offset = PointF(itemX, itemY)

                    val viewRect = Rect()
                    itemRecyclerView?.getGlobalVisibleRect(viewRect)
                    // The item position within the recycler is shifted by the recycler's
                    // visible-rect origin, matching getDraggingViewPos.
                    offset.offset(viewRect.left.toFloat(), viewRect.top.toFloat())
                }

                penToolDraggingListener?.addStroke(this@PenButtonListView, offset, fromIndex, position, xPos, yPos, true)
            }
        })

        itemRecyclerView?.setDragItemCallback(PenButtonDragCallback())

        // The snap helper settles scrolling with an item centred instead of stopping part way
        // between buttons.
        LinearSnapHelper().attachToRecyclerView(itemRecyclerView)

        // A span count of 1 with horizontal orientation gives a single row of pens.
        gridLayoutManager = GridLayoutManager(context,1).apply {
            // The new grid layout manager is set horizontal before it is handed to the adapter.
            orientation = GridLayoutManager.HORIZONTAL
        }

        // The last argument is true only for the floating subclass.
        itemListAdapter = PenToolAdapter(context, gridLayoutManager!!,(this is FloatingPenButtonListView))
        itemRecyclerView?.adapter = itemListAdapter

        dragItem = DragItemOverlay(context).apply {
            setVisible(true)
        }

        itemRecyclerView!!.setDragItem(dragItem)

        addView(dragItem!!.overlayView)

        val adapter = itemListAdapter ?: return
        itemRecyclerView!!.setHasFixedSize(true)
        itemRecyclerView!!.adapter = adapter
        // The adapter's drag listener gets this view so item drags can reach the overlay and
        // recycler.
        adapter.dragListener = PenToolDragListener(this@PenButtonListView)
        itemRecyclerView?.layoutManager = gridLayoutManager
        // Both axes are allowed by default; these setters need dragItem, so they only work after
        // onFinishInflate.
        setCanDragHorizontally(true)
        setCanDragVertically(true)
    }

    fun setCanDragHorizontally(enabled: Boolean) {
        dragItem!!.canDragHorizontally = enabled
    }

    fun setCanDragVertically(enabled: Boolean) {
        dragItem!!.canDragVertically = enabled
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While a drag is running, the event is claimed here so the recycler's children no longer
        // receive it.
        return handleDragTouch(event) || super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return handleDragTouch(event) || super.onTouchEvent(event)

    }

    fun handleDragTouch(event: MotionEvent): Boolean {

        this.touchX = event.x
        this.touchY = event.y

        // Outside a drag this returns false and touches flow as usual. The asserted recycler means
        // it must not run before inflation finishes.
        if (itemRecyclerView!!.isDragging()) {
            when (event.action) {
                // ACTION_DOWN falls through to the final return, so it is consumed but not
                // forwarded.
                MotionEvent.ACTION_DOWN -> {
                    // ignore
                }

                MotionEvent.ACTION_MOVE -> {
                    itemRecyclerView!!.onDragging(event.x, event.y)
                    return true
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // Release and cancel both end the drag at the last point, which fires the
                    // listener's onDragEnd.
                    itemRecyclerView!!.onDragEnded(event.x, event.y)
                }
                else -> {
                    // Any other action, such as a second pointer, is swallowed for the rest of the
                    // drag.
                    return true
                }
            }
            return true
        }
        return false
    }

    /**
     * This returns the overlay's x and y plus the recycler's global visible rect origin. For
     * example, an overlay at (40, 10) and a rect at left 200, top 900 give (240, 910). It is null
     * when there is no overlay.
     */
    fun getDraggingViewPos(): PointF? {
        var resultValue: PointF? = null

        dragItem?.overlayView?.let {
            val pos = PointF(it.x, it.y)
            val viewRect = Rect()
            itemRecyclerView?.getGlobalVisibleRect(viewRect)
            resultValue = pos.apply {
                offset(viewRect.left.toFloat(), viewRect.top.toFloat())
            }
        }

        return resultValue
    }

    /**
     * Every position may be picked up and dropped on.
     */
    class PenButtonDragCallback : DragItemRecyclerView.DragItemCallback {

        override fun canDrag(position: Int): Boolean {
            return true
        }

        override fun canDrop(position: Int): Boolean {
            return true
        }

    }

}
