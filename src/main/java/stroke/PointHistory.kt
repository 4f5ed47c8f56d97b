/*
 * Records the touch points of one stroke and smooths them in place. Each addPoint stores a raw
 * copy in points, logs closely spaced moves, and then, once a starting point exists, moves the
 * caller's point by a weighted blend of the new step and the previous velocity. The smoothed
 * position becomes prevPoint for the next call. startPoint or prevPoint must be set first, or no
 * smoothing happens. The first point added after that gets zero velocity, so it lands exactly on
 * the start point.
 */
package stroke

import android.graphics.PointF
import android.util.Log
import config.DebugFlags
import kotlin.math.sqrt

class PointHistory {
    val points = arrayListOf<PointF>()
    var prevPoint: PointF? = null
    private var prevVelocity: PointF? = null
    private var lastPoint: PointF? = null
    private var lastTime: Long = 0L

    /** Where the stroke went down, when it did, and where it ended (null while it runs). */
    var downPoint: PointF? = null
    var endPoint: PointF? = null
    var startTime: Long = 0L

    /** The point the smoothing starts from; the pen-down point seeds it. */
    var startPoint: PointF?
        get() = prevPoint
        set(value) { prevPoint = value }

    fun addPoint(point: PointF) {
        // A raw copy is stored because the caller's point is overwritten with the smoothed
        // position below.
        points.add(PointF(point.x, point.y))

        val time = System.currentTimeMillis()
        // On the first call lastTime is 0, so the delta is the whole clock value, but nothing is
        // logged then because lastPoint is still null.
        val timeDelta = time - lastTime
        lastPoint?.let {
            val dx = point.x - it.x
            val dy = point.y - it.y
            val len = sqrt((dx*dx).toDouble() + dy*dy)
            val deltaText = if (len > 0.0) {
                "DropPoint Move, Delta - %d, pt - %f, %f - len - %f".format(timeDelta, dx, dy, len)
            } else {
                "DropPoint Move, Delta Zero"
            }
            // Only moves that arrive within 7 ms of the previous one are logged.
            if (timeDelta <= 7) {
                Log.d("DropPoint", deltaText)
            }
        }
        lastPoint = PointF(point.x, point.y)
        lastTime = time

        val prevPt = prevPoint
        if (prevPt != null) {
            val velocity = prevVelocity
            var newVelocity: PointF
            // First smoothed step: with zero velocity the point is pinned to the start point, and
            // a zero velocity is stored for the next blend.
            if (velocity == null) {
                newVelocity = PointF(0f, 0f)
            } else {
                val dx = point.x - prevPt.x
                val dy = point.y - prevPt.y
                newVelocity = PointF(dx, dy)
                // weight kept from the previous velocity
                val r = DebugFlags.smoothing * 0.05f
                val ir = 1.0f-r
                val x = r * velocity.x + ir * newVelocity.x
                val y = r * velocity.y + ir * newVelocity.y
                newVelocity = PointF(x ,y)
            }

            // The caller's PointF is changed in place, so the caller sees the smoothed position.
            point.x = prevPt.x + newVelocity.x
            point.y = prevPt.y + newVelocity.y
            // Copies are kept so that later changes the caller makes to its point don't alter the
            // stored state.
            prevPoint = PointF(point.x, point.y)
            prevVelocity = PointF(newVelocity.x, newVelocity.y)
        }
    }
}
