package stroke

import app.drawing.TimedPoint

/**
 * Equality covers both point and pressure, which is what the first == last check compares.
 */
data class RearrangedItem(val timedPoint: TimedPoint, val pressure: Float) {
    /** The point under the name the pen view reads it by. */
    val point: TimedPoint get() = timedPoint

    override fun toString(): String = "TimedPointWithPressure(timedPoint=$timedPoint, pressure=$pressure)"
}
