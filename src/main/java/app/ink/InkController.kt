package app.ink

import android.graphics.PointF
import android.view.MotionEvent

/**
 * Foresees where the pen goes next from the moves it has seen, so the stroke under way can be
 * drawn a step ahead of the latest touch: the latest step, carried on once more.
 */
class InkController {
    private var downTime = -1L
    private var previous: PointF? = null
    private var last: PointF? = null

    /** Takes in a pen move with the samples batched into it; a new stroke forgets the last one's. */
    fun handleTouch(event: MotionEvent) {
        if (event.downTime != downTime) {
            downTime = event.downTime
            previous = null
            last = null
        }
        for (i in 0 until event.historySize) add(event.getHistoricalX(i), event.getHistoricalY(i))
        add(event.x, event.y)
    }

    private fun add(x: Float, y: Float) {
        previous = last
        last = PointF(x, y)
    }

    /** Where the next sample is expected; null until the stroke has two. */
    val pendingEvent: PointF?
        get() {
            val from = previous ?: return null
            val to = last ?: return null
            return PointF(2 * to.x - from.x, 2 * to.y - from.y)
        }
}
