/*
 * Gives shapes the defaults for touch editing: they are movable and not flipped, the touch start
 * and end hooks do nothing, and rotation and skew in radians are converted to degrees. getPoints
 * and setPointPosition are final here, so subclasses keep the base handling of vertices and stroke
 * points.
 */
package app.shape

import android.graphics.PointF
import android.graphics.RectF
import app.drawing2.StrokePoint

open class EditableShape : ShapeObject() {
    enum class ControlPoint {
        NONE,
        LEFTTOP,
        RIGHTTOP,
        LEFTBOTTOM,
        RIGHTBOTTOM,
        MOVING,
        ROTATE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        LINE_LEFT,
        LINE_RIGHT,
        LINE_CONTROL,
        SIDE_CONTROL
    }

    final override fun getPoints(): MutableList<PointF>? = vertices

    // Replaces the stroke point at the index, keeping the width of the first stroke point.
    final override fun setPointPosition(pointIndex: Int, point: PointF) {
        val list = strokePoints ?: return
        val firstPt: StrokePoint = list.firstOrNull() ?: return
        val width = firstPt.getWidth()
        // An index at or past the list size leaves the list unchanged.
        if (list.size > pointIndex) {
            val sp = StrokePoint(point.x, point.y, width)
            list.set(pointIndex, sp)
        }
    }

    open fun isMovable(): Boolean {
        return true
    }

    open fun isFlipped(): Boolean {
        return false
    }

    open fun onTouchStart() {
    }

    open fun onTouchEnd() {
    }

    // Rotation is kept in radians; the degree value is rounded to float precision.
    fun getRotationDegrees(): Double {
        // For example, a rotation of 1.5707964 gives 90.0.
        return ((this.rotation / 3.141592653589793) * 180.0).toFloat().toDouble()
    }

    fun getSkewDegrees(): Double {
        // Gives the rotation minus the skew in degrees; for example, a rotation of π/2 and a skew
        // of π/4 give 45.0.
        return (((this.rotation - this.skew) / 3.141592653589793) * 180.0).toFloat().toDouble()
    }

    open fun getBoundaryRect(): RectF {
        return RectF(this.bounds)
    }

    fun rotationDegrees(): Double = getRotationDegrees()
}
