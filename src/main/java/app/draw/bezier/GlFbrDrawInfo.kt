package app.draw.bezier

import android.graphics.Color

/**
 * One submit to the front-buffered renderer: the curve pieces of the newest stroke part, their
 * colour, and when the submit was made (the renderer adapts its erase interval to the gap).
 */
class GlFbrDrawInfo(val timestamp: Long) {
    var color: Color = Color.valueOf(Color.BLACK)
    val points: ArrayList<BezierQuad> = ArrayList()

    override fun toString(): String = "GlFbrDrawInfo(timestamp=$timestamp, points=${points.size})"
}
