/*
 * A smooth scroller whose target offset depends on centerEnabled, whose scroll time is held in a
 * fixed range, and which tells an optional listener each time a scroll stops.
 */
package app.callbacks2

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import app.control.ViewMetrics

class ScrollCenterLayoutManager(
    context: Context,
    val centerEnabled: Boolean
) : LinearSmoothScroller(context) {

    var listener: ScrollStopListener? = null

    override fun onStop() {
        super.onStop()
        listener?.onScrollStop()
    }

    // Either aligns the child to the parent start plus a fixed offset, or centers it.
    override fun calculateDtToFit(
        childStart: Int,
        childEnd: Int,
        parentStart: Int,
        parentEnd: Int,
        preference: Int
    ): Int {

        // Example with density 2: the offset is 60, so a child starting at 100 in a parent
        // starting at 0 gives -40, leaving its start 60 px in.
        if (centerEnabled) {
            val offset = (30f * ViewMetrics.density).toInt()
            return parentStart - childStart + offset
        }

        // Example: parent 0..1000 and child 100..300 give centers 500 and 200, so the child moves
        // by 300.
        val centerParent = parentStart + (parentEnd - parentStart) / 2
        val centerChild = childStart + (childEnd - childStart) / 2

        return centerParent - centerChild
    }

    /**
     * Whatever super.calculateTimeForScrolling returns is clamped to 500..1500, so 200 becomes 500 and 3000 becomes 1500.
     */
    override fun calculateTimeForScrolling(value: Int): Int {
        val base = super.calculateTimeForScrolling(value)
        return base.coerceIn(500, 1500)
    }

    /**
     * 0 is SNAP_TO_ANY, though calculateDtToFit here never reads the preference.
     */
    override fun getHorizontalSnapPreference(): Int = 0

    interface ScrollStopListener {
        fun onScrollStop()
    }
}
