package app.drawing2

import android.graphics.PointF

/** Something that stands at one point of a page, such as a stroke's point or a line's end. */
interface PointHolder {
    /** The position, as a new PointF. */
    fun point(): PointF
}
