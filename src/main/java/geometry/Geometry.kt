package geometry

import android.graphics.RectF
import annotation2.TextMetrics

/** Sizes the text objects lay out with. */
object Geometry {
    /** Default font size in view units, the one the default text style stands for. */
    val fontDefaultSize: Float = TextMetrics.defaultFontSize.toFloat()
}

/** The rect with each edge divided by [value] (a zero divisor leaves it as is). */
fun RectF.divideRect(value: Float): RectF = divideRect(this, value)

/** Whether the two rects share some vertical extent, touching edges included. */
fun RectF.intLapVertIcally(other: RectF): Boolean = overlapsVertically(this, other)

/** Whether the two rects share some horizontal extent, touching edges included. */
fun RectF.intLapHorIzontally(other: RectF): Boolean = overlapsHorizontally(this, other)
