package stroke

import app.drawing.StrokePoint

/**
 * Equality covers both point and pressure, which is what the first == last check compares.
 */
data class RearrangedItem(val timedPoint: StrokePoint, val pressure: Float) {
    override fun toString(): String = "TimedPointWithPressure(timedPoint=$timedPoint, pressure=$pressure)"
}
