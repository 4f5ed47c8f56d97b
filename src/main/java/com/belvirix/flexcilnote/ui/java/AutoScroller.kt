package com.belvirix.flexcilnote.ui.java

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Keeps scrolling a list while a dragged item is held at its top or bottom edge: every frame it
 * asks the listener to scroll one step, until [isScrolling] is cleared.
 */
class AutoScroller(context: Context, private val listener: AutoScrollListener) {

    /** UP moves the content up, showing what lies below; DOWN the reverse. */
    enum class ScrollDirection { UP, DOWN }

    /**
     * Each event has three spellings in the lists that use this; the scroller calls the first, whose
     * default forwards to the next, so a list overrides whichever it uses.
     */
    interface AutoScrollListener {
        fun onAutoScroll(dx: Int, dy: Int) = scrollByEdge(dx, dy)

        fun scrollByEdge(dx: Int, dy: Int) = autoScrollBy(dx, dy)

        fun autoScrollBy(xMove: Int, yMove: Int) {}

        fun onAutoScrollStop() = onEdgeScrollStop()

        fun onEdgeScrollStop() = onScrollIdle()

        fun onScrollIdle() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    /** Pixels scrolled per frame; a list may set it from its own size when a drag starts. */
    var maxScrollDistance = (12 * context.resources.displayMetrics.density).toInt()
    private var direction = ScrollDirection.UP

    /** Cleared by the list when the drag ends or the edge is left; the next frame then stops. */
    var isScrolling: Boolean = false

    var active: Boolean
        get() = isScrolling
        set(value) {
            isScrolling = value
        }

    private val frame = object : Runnable {
        override fun run() {
            if (!isScrolling) {
                listener.onAutoScrollStop()
                return
            }
            listener.onAutoScroll(0, if (direction == ScrollDirection.UP) maxScrollDistance else -maxScrollDistance)
            handler.postDelayed(this, FRAME_MS)
        }
    }

    /** Starts scrolling, or turns a running scroll the other way. */
    fun start(scrollDirection: ScrollDirection) {
        direction = scrollDirection
        if (isScrolling) return
        isScrolling = true
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    fun scroll(scrollDirection: ScrollDirection) = start(scrollDirection)

    fun startScrolling(scrollDirection: ScrollDirection) = start(scrollDirection)

    private companion object {
        const val FRAME_MS = 12L
    }
}
