/*
 * Shows tool buttons in one horizontal, scrollable row whose items can be dragged, and reports
 * each drag to a StrokeRenderer. onFinishInflate must run first: it finds the recycler view,
 * attaches the adapter, layout manager and a DragItemOverlay, and registers the drag listener.
 * Several methods use !! on itemRecyclerView and dragItem, so they throw if the layout lacks the
 * recycler view. While a drag is active, both touch entry points route events through
 * handleDragTouch to the recycler view. The drag listener converts positions to screen coordinates
 * and passes start, points, moves and the drop to toolDraggingListener.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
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

import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView

import dragitem.DragItemOverlay

import app.control.ViewMetrics

import writing.pen.PenManager

import app.settings.ConfigManager

import app.ui.actions.FloatingToolCallbacks

import app.drawing3.StrokeRenderer
import app.drawing3.ToolButtonDragListener

open class ToolButtonListView(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet) {
    /**
     * Always FULL, because it is a val with no other assignment.
     */
    val compactMode: PenButtonListView.CompactMode = PenButtonListView.CompactMode.FULL
    var dragItem: DragItemOverlay? = null
    var gridLayoutManager: GridLayoutManager? = null
    var itemListAdapter: PenToolAdapter? = null
    var itemRecyclerView: ToolButtonRecyclerView? = null
    /**
     * touchX and touchY hold the latest event coordinates in this view's space, stored whether or
     * not a drag is active.
     */
    var touchX: Float = 0f
    var touchY: Float = 0f
    var toolDraggingListener: StrokeRenderer? = null
    /**
     * When nonzero, the screen positions reported for a drag are shifted by -20 on both axes.
     */
    var viewDegree: Float = 0.0f

    init {
        val width = ViewMetrics.screenSize.width
        val markerSize = ViewMetrics.markerHalfWidth
    }

    // Forwards touch events to the recycler view while one of its items is being dragged.
    fun handleDragTouch(event: MotionEvent): Boolean {
        this.touchX = event.x
        this.touchY = event.y

        // Throws if onFinishInflate did not find the recycler view.
        val recyclerView = this.itemRecyclerView!!
        if (recyclerView.isDragging()) {
            val action = event.action
            // A cancelled gesture also ends the drag, at the last reported coordinates, so the
            // drag cannot stay active.
            if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_CANCEL)) {
                recyclerView.endDrag(event.x, event.y)
            }
            if (action == MotionEvent.ACTION_MOVE) {
                recyclerView.moveDrag(event.x, event.y)
            }
            // Returning true while dragging consumes every event, including ones this method
            // ignores, so children never receive them.
            return true
        }
        return false
    }

    /** Clears the selected tool button. */
    fun resetSelection() = updateItemSelection(true)

    /** Reloads the tool items and rebinds them. */
    fun refresh() {
        // Items are reloaded before the adapter is notified, so the rebind sees the new list.
        resetItemState()
        refreshAdapter()
    }

    fun refreshAdapter() {
        this.itemListAdapter?.notifyDataSetChanged()
    }

    fun resetItemState() {
        this.itemListAdapter?.loadItems()
    }

    /**
     * Adds the recycler view's global top-left to the drag view's x and y. For example, a drag
     * view at (30,10) with the rect at (100,400) gives (130,410), or (110,390) when viewDegree is
     * nonzero. Returns null without a drag view, and leaves the point unshifted by the rect if the
     * recycler view is null.
     */
    fun getDraggingViewPos(): PointF? {
        val curPoint = this.dragItem?.dragView ?: return null

        val point = PointF(curPoint.x, curPoint.y)
        val r = Rect()

        this.itemRecyclerView?.getGlobalVisibleRect(r)
        point.offset(r.left.toFloat(), r.top.toFloat())
        if (this.viewDegree != 0.0f) {
            point.offset(-20.0f, -20.0f)
        }

        return point
    }

    /**
     * Does nothing outside pen mode unless isDisableGlow is true. Otherwise it clears the selected
     * and shape buttons, redraws the shape button and rebinds all items.
     */
    fun updateItemSelection(isDisableGlow: Boolean) {
        if (!PenManager.isPenMode() && !isDisableGlow) {
            return
        }

        this.itemListAdapter?.apply {
            selectedButton?.isSelected = false
            shapeButton?.apply {
                isSelected = false
                refreshShapeButton()
            }
            notifyDataSetChanged()
        }
    }

    final override fun onFinishInflate() {
        super.onFinishInflate()

        // The as? cast leaves the field null when the id is absent or of another type, and later
        // !! uses then throw.
        this.itemRecyclerView = findViewById<View>(R.id.id_toolcollection_recyclerview)
            as? ToolButtonRecyclerView

        this.itemRecyclerView?.apply {
            // With splitting off, every pointer goes to the child that took the first touch, so a
            // second finger cannot press another button mid-drag.
            setMotionEventSplittingEnabled(false)
            itemAnimator = DefaultItemAnimator()
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false


            setDragItemListener(object : DragItemRecyclerView.DragItemListener {

                // Holds the start position, so moves and the drop can report it alongside the
                // current position.
                var dragIndex: Int = 0

                override fun onDragStart(x: Float, y: Float, position: Int) {

                    // Keeps ancestors such as scroll containers from taking over the gesture once
                    // a drag begins.
                    this@ToolButtonListView.parent.requestDisallowInterceptTouchEvent(true)

                    this.dragIndex = position
                    this@ToolButtonListView.itemRecyclerView?.itemAnimator = DefaultItemAnimator()

                    // Snapshots the overlay's source view into a bitmap. w and h are the same
                    // view. The result is null when there is no source view or either size is
                    // zero, because createBitmap rejects zero sizes.
                    val draggingBitmap: Bitmap? =
                        this@ToolButtonListView.dragItem?.sourceView?.let { w ->
                            this@ToolButtonListView.dragItem?.sourceView?.let { h ->
                                if (w.width != 0 && h.height != 0) {
                                    Bitmap.createBitmap(
                                        w.width, h.height,
                                        Bitmap.Config.ARGB_8888
                                    ).also { bitmap ->
                                        val canvas = Canvas(bitmap)
                                        this@ToolButtonListView.dragItem?.sourceView?.let {
                                            it.draw(canvas)
                                        }
                                    }
                                } else null
                            }
                        }


                    val point = this@ToolButtonListView.getDraggingViewPos()
                    val curPt = point?.let { p: PointF ->
                        PointF(p.x, p.y)
                    }

                    // Sends the snapshot, the screen-space position, the start index and the raw
                    // touch coordinates.
                    this@ToolButtonListView.toolDraggingListener?.drawBitmap(
                        draggingBitmap,
                        point,
                        position,
                        x, y,
                        false
                    )



                }

                override fun onDragPoint(x: Float, y: Float, position: Int) {
                    val point: PointF? = this@ToolButtonListView.getDraggingViewPos()
                    this@ToolButtonListView.toolDraggingListener?.addPoint(
                        point,
                        position, x, y,
                        false
                    )
                }

                override fun onDragEnd(x: Float, y: Float, position: Int) {

                    // The holder is null when the item is not laid out; pos then stays null and
                    // the drop is reported without a position.
                    val viewHolder =
                        this@ToolButtonListView.itemRecyclerView?.findViewHolderForAdapterPosition(
                            position
                        )

                    val x1 = viewHolder?.itemView?.x
                    val y1 = viewHolder?.itemView?.y

                    var pos: PointF? = null

                    if (x1 != null && y1 != null) {

                        // The item's position relative to the recycler view becomes a screen
                        // position by the same offsets as getDraggingViewPos.
                        pos = PointF(x1, y1)

                        val rect =
                            Rect().let {
                                // If the recycler view is null, the rect stays empty and pos gets
                                // no offset.
                                this@ToolButtonListView.itemRecyclerView
                                    ?.getGlobalVisibleRect(
                                        it
                                    )
                                it
                            }

                        pos.offset(rect.left.toFloat(), rect.top.toFloat())

                        if (this@ToolButtonListView.viewDegree != 0.0f) {
                            pos.offset(-20.0f, -20.0f)
                        }
                    }


                    this@ToolButtonListView.toolDraggingListener?.addStroke(
                        this@ToolButtonListView,
                        pos, dragIndex, position, x, y,
                        false
                    )


                }

                override fun onDragMove(x: Float, y: Float, position: Int) {
                    // Moves pass raw coordinates only, with no screen-position conversion.
                    this@ToolButtonListView.toolDraggingListener?.drawPoint(dragIndex, position, x, y, false)
                }
            })
        }

        // DragCallback limits drags and drops to visible tool items.
        this.itemRecyclerView?.setDragItemCallback(DragCallback())

        // One horizontal span lays the buttons out in a single row.
        val layoutManager = GridLayoutManager(context, 1)
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL)
        this.gridLayoutManager = layoutManager

        // A FloatingToolButtonListView subclass makes the adapter build floating-toolbar items.
        val isFloating = this is FloatingToolButtonListView
        this.itemListAdapter = PenToolAdapter(context, this.gridLayoutManager!!, isFloating)
        this.itemRecyclerView?.setAdapter(this.itemListAdapter)

        this.dragItem = DragItemOverlay(context).apply { setup(true) }

        this.itemRecyclerView!!.setDragItem(this.dragItem)

        // Added after the inflated children, so the drag view draws on top of the recycler view.
        addView(this.dragItem!!.dragView)

        val adapter = this.itemListAdapter
        if (adapter != null) {
            this.itemRecyclerView!!.setHasFixedSize(true)
            this.itemRecyclerView!!.setAdapter(adapter)

            adapter.itemListener = ToolButtonDragListener(this)
            this.itemRecyclerView?.setLayoutManager(this.gridLayoutManager)
            setCanDragHorizontally(true)
            setCanDragVertically(true)
        }
    }

    /**
     * Intercepting lets an active drag take events before the buttons see them.
     */
    final override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return handleDragTouch(event) || super.onInterceptTouchEvent(event)
    }

    final override fun onTouchEvent(event: MotionEvent): Boolean {
        return handleDragTouch(event) || super.onTouchEvent(event)
    }

    fun setCanDragHorizontally(enabled: Boolean) {
        // Requires onFinishInflate to have created the overlay.
        this.dragItem!!.canDragHorizontally = enabled
    }

    fun setCanDragVertically(enabled: Boolean) {
        this.dragItem!!.canDragVertically = enabled
    }

    fun setMoreBtnVisible(type: MoreButtonMode) {
        this.itemListAdapter?.let {
            it.changeToolbarView(type)
        }
    }

    /**
     * The JVM name avoids a clash with the setter generated for the viewDegree property.
     */
    @JvmName("applyViewDegree")
    fun setViewDegree(degree: Float) {
        viewDegree = degree
    }

    fun setPenToolDraggingListener(toolDraggingListener: StrokeRenderer?) {
        this.toolDraggingListener = toolDraggingListener
    }

    fun setToolbarListener(listener: FloatingToolCallbacks?) {
        // A null listener is ignored, so it cannot clear one already set.
        if (listener == null) { return }

        this.itemListAdapter?.let {
            it.setToolbarListener(listener)
        }
    }

    /**
     * Only positions below the visible tool item count pass. With 5 visible items, positions 0 to
     * 4 may be dragged or dropped on, and 5 or above are refused.
     */
    class DragCallback : DragItemRecyclerView.DragItemCallback {
        override fun canDragItem(position: Int): Boolean {
            return (position < ConfigManager.toolModeSettings.getVisibleToolItems().size)
        }

        override fun canDropItem(position: Int): Boolean {
            return (position < ConfigManager.toolModeSettings.getVisibleToolItems().size)
        }
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }

    enum class MoreButtonMode {
        NONE,
        VISIBLE,
        GONE
    }

}
