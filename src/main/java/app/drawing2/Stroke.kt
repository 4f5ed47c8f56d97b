/*
 * Holds a pen stroke as a list of points with a line width. Bounding boxes come only from the
 * first and last points, padded by half the width on the axis across the stroke.
 */
package app.drawing2

import android.graphics.RectF
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Stroke(
    points: ArrayList<PointData>,
    width: Double
) {

    @SerializedName("points")
    @Expose
    var points: MutableList<PointData> = ArrayList()
        private set

    @SerializedName("width")
    @Expose
    var width: Double
        private set

    init {
        // The list passed in is stored as is, so later changes the caller makes to it show up
        // here.
        this.points = points
        this.width = width
    }

    fun getBounds(): RectF {
            when {
                (this.points.size < 2) -> {
                    // Need at least two points!
                    return RectF()
                }
            }
            // Horizontal extent comes from the first and last x, vertical from their y widened by
            // half the width; e.g. (0, 10) to (5, 20) with width 4 gives left 0, top 8, right 5,
            // bottom 22.
            val halfThickness = this.width / 2
            val firstPoint = this.points.first()
            val lastPoint = this.points.last()
            val left: Float = firstPoint.x
            val top: Float = firstPoint.y - halfThickness.toFloat()
            val right: Float = lastPoint.x
            val bottom = lastPoint.y + halfThickness.toFloat()

            return RectF(left, top, right, bottom)
    }

    fun getRotatedBounds(degrees: Double): RectF {
        // Bounding box for a rotation of 90, 180 or 270 degrees;
        // any other angle gives the same box as getBounds().
        when {
            (this.points.size < 2) -> {
                // Need at least two points!
                return RectF()
            }
        }
        val halfThickness = (this.width / 2).toFloat()
        val firstPoint = this.points.first()
        val lastPoint = this.points.last()
        // Angles match only by exact equality, so values such as 450.0 or -90.0 fall to the
        // unrotated box. At 90 the padding moves to x: (0, 10) to (5, 20) with width 4 gives (-2,
        // 10, 7, 20); 180 and 270 also swap which point supplies each side.
        when (degrees) {
            90.0 -> {
                return RectF(
                    firstPoint.x - halfThickness,
                    firstPoint.y,
                    lastPoint.x + halfThickness,
                    lastPoint.y
                )
            }
            180.0 -> {
                return RectF(
                    lastPoint.x,
                    lastPoint.y - halfThickness,
                    firstPoint.x,
                    firstPoint.y + halfThickness
                )
            }
            270.0 -> {
                return RectF(
                    lastPoint.x - halfThickness,
                    lastPoint.y,
                    firstPoint.x + halfThickness,
                    firstPoint.y
                )
            }
            else -> {
                return RectF(
                    firstPoint.x,
                    firstPoint.y - halfThickness,
                    lastPoint.x,
                    lastPoint.y + halfThickness
                )
            }
        }
    }

    fun scaleWidth(factor: Float) {
        this.width *= factor
    }
}
