/*
 * Turns a held, sideways drag on the page grid into range selection. The down event records where,
 * when and on which item the touch began. A move later than 300 ms and more than 120 px away
 * sideways starts the drag. From then on the RecyclerView routes moves to onTouchEvent, which
 * reports range changes to the manager. Lifting or cancelling ends the drag.
 */
package selection

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.documents.SelectionManager
import com.belvirix.flexcilnote.pdfNavigation.PageVisibilityOwner

/**
 * Drag selection over the page grid: in edit mode a long sideways drag selects the pages it
 * passes over, and [selectionManager] applies the range to the adapter.
 */
class PagesTouchListener(private val adapter: PageVisibilityOwner) : RecyclerView.OnItemTouchListener {
    /**
     * Receives the drag's start, range changes and end; while null, a drag still takes the touches
     * but nothing is reported.
     */
    var selectionManager: SelectionManager? = null

    private var downX = 0f
    private var downTime = 0L
    private var dragging = false
    /**
     * Item under the down event; NO_POSITION when the finger landed between items, which keeps a
     * drag from starting.
     */
    private var startPosition = RecyclerView.NO_POSITION
    /**
     * Range last reported, so each move reports only the difference; set to the start page when a
     * drag begins.
     */
    private var prevMin = RecyclerView.NO_POSITION
    private var prevMax = RecyclerView.NO_POSITION

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Outside edit mode or on an empty grid no touch is taken.
        if (!adapter.editMode || adapter.itemCount == 0) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downTime = e.eventTime
                val child = rv.findChildViewUnder(e.x, e.y)
                startPosition = if (child == null) RecyclerView.NO_POSITION else rv.getChildAdapterPosition(child)
            }
            MotionEvent.ACTION_MOVE -> {
                // Only a held, sideways drag selects, so vertical flings still scroll the grid.
                if (!dragging && startPosition != RecyclerView.NO_POSITION &&
                    e.eventTime - downTime > DRAG_DELAY_MS && Math.abs(e.x - downX) > DRAG_SLOP_PX) {
                    dragging = true
                    prevMin = startPosition
                    prevMax = startPosition
                    selectionManager?.onSelectionStarted(startPosition)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
        // Once true, the RecyclerView sends the rest of the gesture here to onTouchEvent instead
        // of to its children.
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> updateRange(rv, e.x, e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /** Selects what the range from the start page to the finger newly covers, unselects what it left. */
    private fun updateRange(rv: RecyclerView, x: Float, y: Float) {
        val manager = selectionManager ?: return
        val child = rv.findChildViewUnder(x, y) ?: return
        val position = rv.getChildAdapterPosition(child)
        // A finger over a gap or past the last item keeps the previous range.
        if (position == RecyclerView.NO_POSITION || position >= adapter.items.size) return
        val min = Math.min(startPosition, position)
        val max = Math.max(startPosition, position)
        // E.g. start 5, prior range 5..8, finger at 3: range 3..5, so 3..4 become selected and
        // 6..8 unselected.
        if (min < prevMin) manager.onSelectChange(min, prevMin - 1, true)
        if (min > prevMin) manager.onSelectChange(prevMin, min - 1, false)
        if (max > prevMax) manager.onSelectChange(prevMax + 1, max, true)
        if (max < prevMax) manager.onSelectChange(max + 1, prevMax, false)
        prevMin = min
        prevMax = max
    }

    private fun reset() {
        // Only a started drag reports an end, so taps and scrolls stay silent.
        if (dragging) selectionManager?.onSelectionFinished()
        dragging = false
        startPosition = RecyclerView.NO_POSITION
    }

    companion object {
        private const val DRAG_DELAY_MS = 300L
        private const val DRAG_SLOP_PX = 120f
    }
}
