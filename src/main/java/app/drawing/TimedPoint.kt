package app.drawing

import kotlin.math.sqrt

/** A touch point and the time it came in, for the head-of-stroke smoothing of the pens. */
data class TimedPoint(val x: Float, val y: Float, val timestamp: Long = System.currentTimeMillis()) {

    fun distanceTo(other: TimedPoint): Float {
        val dx = x - other.x
        val dy = y - other.y
        return sqrt(dx * dx + dy * dy)
    }

    /** The arrival time in milliseconds, as the smooth pen reads it. */
    val time: Long
        get() = timestamp

    /**
     * Speed from [start] to this point in pixels per millisecond; samples with the same or an
     * earlier time count as 1 ms apart, and an unusable result gives 0.
     */
    fun pressureChangeFrom(start: TimedPoint): Float {
        val elapsed = if (timestamp - start.timestamp <= 0) 1L else timestamp - start.timestamp
        val velocity = distanceTo(start) / elapsed
        return if (velocity.isInfinite() || velocity.isNaN()) 0f else velocity
    }
}
