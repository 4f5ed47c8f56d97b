package app.documents

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.GridListRecyclerView

/**
 * Touches on the library grid. In selection mode a held sideways drag selects the items it passes
 * over ([selectionManager] applies the range). While selected items are dragged to be moved
 * (DocsDragListener), it holds the hover state and scrolls the list when the drag nears an edge.
 */
class DocsDragHandler : RecyclerView.OnItemTouchListener {

    /** Told by how much to scroll the list while a drag is held near its top or bottom edge. */
    interface DragSelectListener {
        fun onDragScroll(dy: Int)
    }

    var selectionManager: SelectionManager? = null
    var adapter: DocsGridListItemAdapter? = null
    var listener: DragSelectListener? = null

    /** The list a drag and drop of items runs on, and the shadow drawn for it. */
    var parentView: GridListRecyclerView? = null
    var shadowBuilder: View.DragShadowBuilder? = null

    /** The list the touches come from; the drop target while items are dragged. */
    var recyclerView: RecyclerView? = null
        get() = field ?: parentView

    var lastPoint: PointF? = null
    var lastHoverPosition = -1
    var hoverHolder: DocsGridListItemAdapter.DocumentViewHolder? = null

    private var downX = 0f
    private var downTime = 0L
    private var selecting = false
    private var startPosition = RecyclerView.NO_POSITION
    private var prevMin = RecyclerView.NO_POSITION
    private var prevMax = RecyclerView.NO_POSITION

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        recyclerView = rv
        val adapter = adapter ?: return false
        if (!adapter.selectionMode || adapter.isDragging || adapter.itemCount == 0) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downTime = e.eventTime
                val child = rv.findChildViewUnder(e.x, e.y)
                startPosition = if (child == null) RecyclerView.NO_POSITION else rv.getChildAdapterPosition(child)
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a held, sideways drag selects, so vertical flings still scroll the grid.
                if (!selecting && startPosition != RecyclerView.NO_POSITION &&
                    e.eventTime - downTime > DRAG_DELAY_MS && Math.abs(e.x - downX) > DRAG_SLOP_DP * ViewMetrics.density) {
                    selecting = true
                    prevMin = startPosition
                    prevMax = startPosition
                    selectionManager?.startDetection()
                    selectionManager?.onSelectionStarted(startPosition)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finish()
        }
        return selecting
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                updateRange(rv, e.x, e.y)
                updateDragPosition(PointF(e.x, e.y))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> finish()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /** Scrolls the list one step while [point] (in list coordinates) is in its top or bottom tenth. */
    fun updateDragPosition(point: PointF) {
        val list = recyclerView ?: return
        val edge = list.height * EDGE_FRACTION
        val step = (SCROLL_STEP_DP * ViewMetrics.density).toInt()
        if (point.y < edge) {
            listener?.onDragScroll(-step)
        } else if (point.y > list.height - edge) {
            listener?.onDragScroll(step)
        }
    }

    /** Selects what the range from the start item to the finger newly covers, unselects what it left. */
    private fun updateRange(rv: RecyclerView, x: Float, y: Float) {
        val manager = selectionManager ?: return
        if (!selecting) return
        val child = rv.findChildViewUnder(x, y) ?: return
        val position = rv.getChildAdapterPosition(child)
        if (position == RecyclerView.NO_POSITION) return
        val min = Math.min(startPosition, position)
        val max = Math.max(startPosition, position)
        if (min < prevMin) manager.onSelectChange(min, prevMin - 1, true)
        if (min > prevMin) manager.onSelectChange(prevMin, min - 1, false)
        if (max > prevMax) manager.onSelectChange(prevMax + 1, max, true)
        if (max < prevMax) manager.onSelectChange(max + 1, prevMax, false)
        prevMin = min
        prevMax = max
    }

    private fun finish() {
        if (selecting) selectionManager?.onSelectionFinished()
        selecting = false
        startPosition = RecyclerView.NO_POSITION
    }

    companion object {
        private const val DRAG_DELAY_MS = 300L
        private const val DRAG_SLOP_DP = 40f
        private const val EDGE_FRACTION = 0.1f
        private const val SCROLL_STEP_DP = 12f
    }
}
