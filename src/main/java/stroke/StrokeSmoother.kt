/*
 * Cleans the head of a pen stroke by dropping short hooks that turn against the stroke's
 * direction. removeHeadPoints first finds a mean heading. It walks back from the last point and
 * averages the segment angles that lie within 45 degrees of the first-to-last direction. A second
 * backward walk keeps points whose segments stay within 75 degrees of that heading, or are at
 * least the density-scaled threshold long, and sets the rest aside. The set-aside point best
 * aligned with the last kept heading is added back. pendingPoints and isBypassed hold state for a
 * caller that collects head points and later stops smoothing.
 */
package stroke

import android.graphics.PointF
import android.util.Log
import android.util.SizeF
import app.control.ViewMetrics
import geometry.GeometryUtils.angleOf
import geometry.GeometryUtils.toDegree
import kotlin.math.abs
import kotlin.math.sqrt

class StrokeSmoother {
    companion object {
        private const val TAG = "HEAD_STROKE_REMOVE"
    }

    /**
     * This is 2.5 density-independent units in pixels; a turning segment shorter than this can be
     * dropped.
     */
    private val threshold : Float = 2.5f * ViewMetrics.density
    private val sampleRate = 60.0f * 1.0f

    private val angleThreshold = 45f
    private val distanceThreshold = 75f

    private val points = arrayListOf<RearrangedItem>()
    private var active = true

    /** Points of the stroke's head waiting to be smoothed. */
    val pendingPoints: ArrayList<RearrangedItem> get() = points

    /** Set once the head of the stroke is handled, so later points skip smoothing. */
    var isBypassed: Boolean
        get() = !active
        set(value) { active = !value }

    /** Milliseconds of a stroke's head that are smoothed as one group. */
    val mergeDistance: Float get() = sampleRate

    /** Smooths one group of head points; null when they give no direction. */
    fun smoothGroup(items: ArrayList<RearrangedItem>): List<RearrangedItem>? = removeHeadPoints(items)

    fun removeHeadPoints(fivePoints: ArrayList<RearrangedItem>): List<RearrangedItem>? {
        val newItems = arrayListOf<RearrangedItem>()

        val sizeMin1 = fivePoints.size - 1
        // Lists of up to two items give sizeMin at most 1 and come back unchanged; an empty list
        // gives sizeMin 0 and is returned as is.
        val sizeMin = maxOf(0, sizeMin1)
        if (sizeMin <= 1) return fivePoints

        val (first,last) = fivePoints.firstOrNull() to fivePoints.lastOrNull()
        if (first == null || last == null) return null
        // When the first and last items compare equal there is no overall direction, so null is
        // returned.
        if (first == last) return null
        var distAngleSum = 0f
        var distAngleCount = 0
        val baseAngle = toDegree(angleOf(PointF(last.timedPoint.x - first.timedPoint.x, last.timedPoint.y - first.timedPoint.y)))

        // nPt anchors each segment and moves only to points that pass the angle test, so a
        // rejected point is skipped and the next segment is measured from the same anchor.
        var nPt: RearrangedItem = last
        for (i in sizeMin downTo 0) {
            val pt = fivePoints.getOrNull(i) ?: continue
            val dx = nPt.timedPoint.x - pt.timedPoint.x
            val dy = nPt.timedPoint.y - pt.timedPoint.y
            // The first pass of the loop hits the last point itself, which coincides with the
            // anchor and is skipped.
            if (dx == 0f && dy == 0f) continue
            val ang = toDegree(angleOf(PointF(dx, dy)))
            val velDiffAngle = abs(baseAngle - ang)
            // Segments more than 45 degrees off the first-to-last heading don't count toward the
            // mean.
            if (velDiffAngle > angleThreshold) continue
            nPt = pt
            distAngleSum += ang
            distAngleCount ++
        }

        if (distAngleCount == 0) return null
        // For example, accepted segment angles of 10 and 20 give a start angle of 15.
        val startAngle = distAngleSum / distAngleCount
        val removePoints = arrayListOf<RearrangedItem>()
        var nextP : RearrangedItem? = null
        var nextA : Float? = null

        var pt: RearrangedItem = last

        // Walk back from the last point; short segments turning away from the mean direction are set aside
        for(i in sizeMin downTo 0) {
            val npx = fivePoints.getOrNull(i) ?: continue
            val lx = pt.timedPoint.x - npx.timedPoint.x
            val ly = pt.timedPoint.y - npx.timedPoint.y

            val prePressure = npx.pressure
            // A point that coincides with the anchor is kept only while nothing has been kept yet,
            // so the last point itself, met first, is always kept.
            if (lx == 0f && ly == 0f) {
                if (newItems.isEmpty()) newItems.add(RearrangedItem(npx.timedPoint, prePressure))
                continue
            }

            val ang = toDegree(angleOf(PointF(lx, ly)))
            val velDiffAngle = abs(startAngle - ang)
            // A turn of more than 75 degrees from the start heading marks a possible hook, but it
            // is dropped only if the segment is also shorter than threshold; longer ones are kept
            // despite the turn.
            if (velDiffAngle > distanceThreshold) {
                val size = SizeF(lx, ly)
                val dist = sqrt(size.height * size.height + size.width * size.width)
                // With density 2 the threshold is 5 pixels, so a 3-pixel segment that turns back
                // is set aside.
                if (dist < threshold) {
                    Log.d(
                        TAG, "pressure : $prePressure, ang :$velDiffAngle"
                    )
                    removePoints.add(RearrangedItem(npx.timedPoint, prePressure))
                    continue
                }
                Log.d(TAG, "alive : ${dist/threshold} , pre : $prePressure")
            }
            // nextA and nextP end up as the heading and point of the kept item nearest the
            // stroke's start.
            nextA = ang
            newItems.add(RearrangedItem(npx.timedPoint, prePressure))
            nextP = npx
            // The anchor moves only to kept points, so each later segment is measured from the
            // last point that was kept.
            pt = npx
        }

        if (nextA != null && nextP != null) {
            var targetApt : RearrangedItem? = null
            var angleDiffMin = 9999999f
            removePoints.forEach {point ->
                val dx = nextP.timedPoint.x - point.timedPoint.x
                val dy = nextP.timedPoint.y - point.timedPoint.y
                val ang = toDegree(angleOf(PointF(dx, dy)))
                val angleDiff = abs(nextA - ang)
                // Only set-aside points within 37.5 degrees (half of 75) of the last kept heading
                // qualify, and the smallest difference wins; on a tie the earlier point in
                // removePoints stays.
                if (angleDiff < distanceThreshold * 0.5f) {
                    if (angleDiffMin > angleDiff) {
                        angleDiffMin = angleDiff
                        targetApt = point
                    }
                }
            }
            // At most one point is restored, and it is appended after the kept points.
            targetApt?.let { pt ->
                newItems.add(RearrangedItem(pt.timedPoint, pt.pressure))
            }
        }

        // Items were added as i counted down, so the result runs from the stroke's end back toward
        // its start, reversed from the input order.
        val returnItems = if (newItems.isEmpty()) fivePoints else newItems.toList()

        return returnItems
    }
}
