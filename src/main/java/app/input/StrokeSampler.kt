/*
 * Turns a touch that rests in one spot into a stroke start. recordPoint logs timestamped points
 * until more than 800 ms have passed since the last one; if the current point is then within 3 dp
 * of the newest logged point, it sets isStrokeActive and calls onStrokeDetected. From then on,
 * points go to onPointUpdate instead of the history. reset clears this state so that the next
 * first call seeds a fresh history.
 */
package app.input

import android.graphics.PointF
import app.control.ViewMetrics
import app.drawing.model.ToolMode
import writing.pen.PenManager
import kotlin.math.abs
import kotlin.math.sqrt

object StrokeSampler {
    var isPaused = false
    var isEnabled = false
    var isForced = false
    /**
     * Null means no point has been logged yet; each entry pairs wall-clock millis with a copy of
     * the point.
     */
    var pointHistory: ArrayList<Pair<Long, PointF>>? = null
    var smoothedPoints: ArrayList<PointF>? = null
    var isStrokeActive = false
    /**
     * Scales the copies put in smoothedPoints; at its initial value of 0, every copy is (0,0).
     */
    var smoothingScale = 0f
    var listener: ModeChangeListener? = null

    // State of the touch under way; the editor clears it at each touch-down in input mode.
    var isTracking = false
    var trackedTarget: Any? = null
    var hasMoved = false
    var isHolding = false
    var lastTarget: Any? = null
    var isCompleted = false

    /** Ends sampling at touch-up: the recorded points and the active stroke are dropped. */
    fun reset() {
        pointHistory = null
        smoothedPoints = null
        isStrokeActive = false
    }

    fun recordPoint(dt: Float, pt: PointF) {
        val now = System.currentTimeMillis()
        val history = pointHistory
        if (history == null) {
            pointHistory = arrayListOf(Pair(now, PointF(pt.x, pt.y)))
            return
        }

        if (isStrokeActive) {
            // A stroke is active: forward the point only while a pen-like tool is in use
            val shouldUpdate = !isForced &&
                (PenManager.getCurrentToolMode() == ToolMode.toolMode_ballPen ||
                    PenManager.getCurrentToolMode() == ToolMode.toolMode_fountain ||
                    PenManager.getCurrentToolMode() == ToolMode.toolMode_pencil ||
                    PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter_squre ||
                    PenManager.getCurrentToolMode() == ToolMode.toolMode_highlighter) &&
                !PenManager.getFillEnabled()

            if (shouldUpdate) {
                listener?.onPointUpdate(pt)
            }
            return
        } else {
            // Not in a stroke - check for stroke detection
            if (smoothedPoints == null) {
                smoothedPoints = ArrayList()
            }

            val history2 = pointHistory
            // The history must already hold at least eleven points before any detection can
            // happen.
            if (history2 != null && history2.size > 10) {
                val last = if (history2 != null) {
                    history2.lastOrNull()
                } else null
                val lastTime = last?.first
                if (lastTime != null && now > lastTime + 800) {
                    // Check history for pattern
                    val history = pointHistory!!
                    var pass = true
                    // The newest entry is already more than 800 ms old, so the walk copies it,
                    // tests its distance and stops; only that entry decides the result.
                    for (i in history.lastIndex downTo 0) {
                        val item = if (pointHistory != null) {
                            pointHistory!!.getOrNull(i)
                        } else null
                        if (item != null) {
                            val pos = item.second
                            val dx = abs(pos.x - pt.x).toDouble()
                            val dy = abs(pos.y - pt.y).toDouble()
                            val dist = sqrt(dx * dx + dy * dy)
                            smoothedPoints!!.add(PointF(pos.x * smoothingScale, pos.y * smoothingScale))

                            // At density 2 the limit is 6 px, so a newest point at (103,104) is 5
                            // px from pt (100,100) and passes.
                            if (dist > 3f * ViewMetrics.getDensity()) {
                                pass = false
                                break
                            }
                            // A point older than 800 ms that is still close ends the check
                            if (now > item.first + 800) {
                                break
                            }
                        }
                    }

                    if (pass) {
                        isStrokeActive = true
                        listener?.onStrokeDetected(dt, pt)
                    }
                }
            }

            // Copies gathered by a failed check are dropped, so smoothedPoints keeps them only
            // after a detection.
            if (!isStrokeActive && smoothedPoints?.isNotEmpty() == true) {
                smoothedPoints?.clear()
            }
        }

        // This also runs right after a detection, so the detecting point is appended; later calls
        // return early and add nothing.
        pointHistory?.add(Pair(System.currentTimeMillis(), PointF(pt.x, pt.y)))
    }
}
