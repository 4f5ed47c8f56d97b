/*
 * Drives drag-to-select in a sticker RecyclerView that is in edit mode, and scrolls the list on
 * its own while the finger is held near its top or bottom edge. onInterceptTouchEvent records the
 * item under ACTION_DOWN and claims the gesture once a horizontal drag is long enough. After that,
 * onTouchEvent receives the moves, grows or shrinks the selection through updateSelectedRange, and
 * sets a signed scrollSpeed from how deep the finger sits in an edge region. scrollRunnable then
 * scrolls by that speed each animation frame and selects under the last held point, until
 * stopAutoScroll or resetState ends it. Positions use -1 and touch coordinates use Float.MIN_VALUE
 * to mean unset.
 */
package app.sticker

import android.content.res.Resources
import android.graphics.PointF
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.widget.ScrollerCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter
import selection.DragSelectListener

class StickerAutoScrollListener(adapter: StickerAdapter) : RecyclerView.OnItemTouchListener, View.OnDragListener {
    /**
     * startPosition is the adapter position under ACTION_DOWN, the anchor of the range.
     * endPosition is the last position handled by updateSelectedRange.
     */
    var startPosition = 0
    var endPosition = 0
    var autoScrollTop = false
    /**
     * Set while the finger is in or beyond the matching edge region. While either is true, moves
     * do not update the range directly; scrollRunnable does it at lastX/lastY.
     */
    var autoScrollBottom = false
    var scrollSpeed = 0
    /**
     * Last point seen in or beyond an edge region, reused each frame so items scrolling under a
     * still finger get selected. Float.MIN_VALUE means no point.
     */
    var lastX = 0f
    var lastY = 0f
    /**
     * The range last reported to callback, so each update only sends the rows that entered or left
     * it.
     */
    var prevMinPosition = 0
    var prevMaxPosition = 0

    var callback: DragSelectListener? = null
    var recyclerView: RecyclerView? = null
    /**
     * Acts only as a frame clock: the runnable keeps going while computeScrollOffset returns true.
     * The distance moved comes from scrollSpeed, not from the scroller.
     */
    var scroller: ScrollerCompat? = null

    // Lower edge of the top auto-scroll region
    var topRegionEnd = 0
    // Upper and lower edges of the bottom auto-scroll region
    var bottomRegionStart = 0
    var bottomRegionEnd = 0
    /**
     * Time and x of the first event after ACTION_DOWN, not of the down itself; zero means not yet
     * recorded. The 300 ms and 120 px drag test is measured from here.
     */
    var downX = 0f
    var downTime = 0L

    val scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            val scroller = scroller
            if (scroller != null && scroller.computeScrollOffset()) {
                // Clamps to at most maxScrollSpeed pixels per frame in either direction, keeping
                // the sign.
                val speed = if (scrollSpeed > 0) Math.min(scrollSpeed, maxScrollSpeed) else Math.max(scrollSpeed, -maxScrollSpeed)
                recyclerView!!.scrollBy(0, speed)
                if (lastX != Float.MIN_VALUE && lastY != Float.MIN_VALUE) {
                    updateSelectedRange(recyclerView, lastX, lastY)
                }
                // Reposting each frame keeps scrolling until the scroller's 100-second run ends or
                // stopAutoScroll removes the callback.
                recyclerView!!.postOnAnimation(this)
            }
        }
    }
    val maxScrollSpeed = 16
    /**
     * 56 dp in pixels at the system density, e.g. 168 px at density 3.
     */
    val autoScrollRegionSize = (Resources.getSystem().displayMetrics.density * 56).toInt()
    val scrollAboveTopRegion = true
    val scrollBelowBottomRegion = true

    init {
        // callback is still null here, so this only sets the unset markers.
        resetState()
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Only a non-empty adapter in edit mode takes part in drag selection; otherwise every
        // event passes through.
        val adapter = rv.adapter as StickerAdapter?
        if (adapter != null && !adapter.isEditMode) {
            return false
        }
        if (rv.adapter!!.itemCount == 0) {
            return false
        }
        var intercept = true
        if (e.action != MotionEvent.ACTION_DOWN && e.action != MotionEvent.ACTION_CANCEL) {
            if (e.action == MotionEvent.ACTION_UP) {
                resetState()
                downTime = 0L
                downX = 0.0f
                intercept = false
            } else if (downTime == 0L && downX == 0.0f) {
                downTime = e.eventTime
                downX = e.x
                intercept = false
            } else if (e.action == MotionEvent.ACTION_MOVE && e.eventTime - downTime > 300L && Math.abs(e.x - downX) > 120.0f
                && e.action == MotionEvent.ACTION_MOVE) {
                // Long horizontal drag starts the drag selection
                val start = startPosition
                // Intercepting hands the rest of the gesture to onTouchEvent. The range starts as
                // the single anchor item, so the first move reports only the items it adds.
                startPosition = start
                endPosition = start
                prevMinPosition = start
                prevMaxPosition = start
                callback?.onSelectionStarted(start)
            } else {
                intercept = false
            }
        } else {
            downTime = 0L
            downX = 0.0f
            resetState()
            // If the down lands between items, startPosition keeps the -1 set by resetState.
            val view = rv.findChildViewUnder(e.x, e.y)
            if (view != null) {
                startPosition = rv.getChildAdapterPosition(view)
            }
            intercept = false
        }
        // Region edges are recomputed on every event, so they follow the current list height. For
        // example, height 1000 with a 168 px region gives a top region of 0..168 and a bottom
        // region of 832..1000.
        recyclerView = rv
        val height = rv.height
        val regionSize = autoScrollRegionSize
        topRegionEnd = 0 + regionSize
        val bottom = height + 0
        bottomRegionStart = bottom - regionSize
        bottomRegionEnd = bottom
        return intercept
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                if (!autoScrollTop && !autoScrollBottom) {
                    updateSelectedRange(rv, e.x, e.y)
                }
                val point = PointF(e.x, e.y)
                val touchY = point.y
                val y = touchY.toInt()
                val maxSpeed = maxScrollSpeed
                if (y >= 0 && y <= topRegionEnd) {
                    lastX = point.x
                    lastY = touchY
                    // With topRegionEnd 168 and y 42: (168 − 42) / 168 = 0.75, times 16 is 12,
                    // negated to −12. y 0 gives −16 and y 168 gives 0.
                    val regionTop = 0f
                    val regionHeight = topRegionEnd - regionTop
                    // Faster closer to the top edge; negative scrolls up
                    scrollSpeed = (maxSpeed * ((regionHeight - (y - regionTop)) / regionHeight) * -1.0f).toInt()
                    // If auto-scroll is already running, only the new speed is stored, and the
                    // runnable reads it on its next frame.
                    if (autoScrollTop) return
                    autoScrollTop = true
                } else if (scrollAboveTopRegion && y < 0) {
                    lastX = point.x
                    lastY = touchY
                    scrollSpeed = maxSpeed * -1
                    if (autoScrollTop) return
                    autoScrollTop = true
                } else if (y >= bottomRegionStart && y <= bottomRegionEnd) {
                    lastX = point.x
                    lastY = touchY
                    // With a bottom region of 832..1000 and y 916: (916 − 832) / 168 = 0.5, times
                    // 16 is 8.
                    val regionStart = bottomRegionStart.toFloat()
                    // Faster closer to the bottom edge
                    scrollSpeed = (maxSpeed * ((y - regionStart) / (bottomRegionEnd - regionStart))).toInt()
                    if (autoScrollBottom) return
                    autoScrollBottom = true
                } else if (scrollBelowBottomRegion && y > bottomRegionEnd) {
                    lastX = point.x
                    lastY = touchY
                    scrollSpeed = maxSpeed
                    if (autoScrollBottom) return
                    autoScrollBottom = true
                } else {
                    // Between the regions, auto-scroll stops and the held point is cleared, so the
                    // next move updates the range directly again.
                    autoScrollBottom = false
                    autoScrollTop = false
                    lastX = Float.MIN_VALUE
                    lastY = Float.MIN_VALUE
                    stopAutoScroll()
                    return
                }

                val view = recyclerView ?: return
                val context = view.context
                if (scroller == null) {
                    scroller = ScrollerCompat.create(context, LinearInterpolator())
                }
                val activeScroller = scroller!!
                // A new long scroll (5000 px over 100 s) starts only when none is running, so
                // repeated moves do not restart it. Removing pending callbacks first keeps a
                // single runnable posted.
                if (activeScroller.isFinished) {
                    recyclerView!!.removeCallbacks(scrollRunnable)
                    activeScroller.startScroll(0, activeScroller.currY, 0, 5000, 100000)
                    recyclerView!!.postOnAnimation(scrollRunnable)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> resetState()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    fun resetState() {
        // Every reset, including each ACTION_DOWN and ACTION_UP, tells callback that selection
        // finished, even when none started.
        callback?.onSelectionFinished()
        startPosition = -1
        endPosition = -1
        prevMinPosition = -1
        prevMaxPosition = -1
        autoScrollTop = false
        autoScrollBottom = false
        lastX = Float.MIN_VALUE
        lastY = Float.MIN_VALUE
        stopAutoScroll()
    }

    fun stopAutoScroll() {
        val scroller = scroller
        // Only a running scroller has a posted runnable to cancel. recyclerView is set before any
        // scroller is created, so it is non-null here.
        if (scroller != null && !scroller.isFinished) {
            recyclerView!!.removeCallbacks(scrollRunnable)
            scroller.abortAnimation()
        }
    }

    // Reports only the part of the selection range that changed since the last update
    fun updateSelectedRange(view: RecyclerView?, x: Float, y: Float) {
        // A point over no child, a child with no position, or the end position already handled
        // changes nothing.
        val child = view!!.findChildViewUnder(x, y) ?: return
        val position = view.getChildAdapterPosition(child)
        if (position != -1 && endPosition != position) {
            endPosition = position
            if (callback != null) {
                val start = startPosition
                if (start != -1 && position != -1) {
                    val min = Math.min(start, position)
                    val max = Math.max(startPosition, endPosition)
                    val prevMin = prevMinPosition
                    if (prevMin != -1 && prevMaxPosition != -1) {
                        // Example: anchor 5, previous range 5..7, finger now on 3. min is 3 and
                        // max is 5, so 3..4 are selected and 6..7 deselected.
                        if (min > prevMin) {
                            callback!!.onSelectChange(prevMinPosition, min - 1, false)
                        } else if (min < prevMin) {
                            callback!!.onSelectChange(min, prevMinPosition - 1, true)
                        }
                        val prevMax = prevMaxPosition
                        if (max > prevMax) {
                            callback!!.onSelectChange(prevMaxPosition + 1, max, true)
                        } else if (max < prevMax) {
                            callback!!.onSelectChange(max + 1, prevMaxPosition, false)
                        }
                    } else if (max - min == 1) {
                        callback!!.onSelectChange(min, min, true)
                    } else {
                        callback!!.onSelectChange(min, max, true)
                    }
                    prevMinPosition = min
                    prevMaxPosition = max
                }
            }
        }
    }

    override fun onDrag(v: View, event: DragEvent?): Boolean {
        if (event == null) {
            return false
        }
        event.action
        // Accepting every non-null event keeps this view receiving the rest of the drag's events.
        return true
    }
}
