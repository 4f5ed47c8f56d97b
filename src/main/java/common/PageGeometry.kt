package common

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

/** Maps between a page as drawn in a page view and the page's own, unrotated coordinates. */
object PageGeometry {
    /**
     * A point of the view as a point of the page: relative to the page's top-left corner, with
     * the page's rotation (degrees, clockwise as drawn) undone about the page's centre.
     */
    fun toPagePoint(point: PointF, pageRect: RectF, rotation: Float): PointF {
        val pts = floatArrayOf(point.x, point.y)
        toPageTransform(pageRect, rotation).mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /** The transform [toPagePoint] applies, for mapping many points or rects at once. */
    fun toPageTransform(pageRect: RectF, rotation: Float): Matrix {
        val matrix = Matrix()
        matrix.postRotate(-rotation, pageRect.centerX(), pageRect.centerY())
        // After undoing the rotation the page stands upright; its corner is the origin.
        val upright = RectF()
        val back = Matrix()
        back.setRotate(-rotation, pageRect.centerX(), pageRect.centerY())
        back.mapRect(upright, pageRect)
        matrix.postTranslate(-upright.left, -upright.top)
        return matrix
    }
}
