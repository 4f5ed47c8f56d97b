package app.drawing

import android.graphics.Paint
import android.graphics.PointF
import app.drawing2.StrokePoint

/**
 * Base of the tools that build a figure by dragging (shapes, straight and curved lines); the pen
 * view reads their result through getShapeInfo or getPathInfo.
 */
open class BaseShape : DrawingObject() {

    /** The live shape's points as stored, not a copy. */
    fun getShapePointsInternal(): MutableList<StrokePoint> = shapeInfo.points

    companion object {
        /** The axis snap of [DrawingObject], under the name the shape tools call it. */
        fun snapPointsToAxis(from: PointF, to: PointF) = DrawingObject.snapPointsToAxis(from, to)

        /** Shared paint the page caches hand to the stroke tools, which set colour and style. */
        val strokePaint: Paint = Paint().apply { isAntiAlias = true }

        /** Shared paint for bitmaps (images, note icons) drawn into the page caches. */
        val fillPaint: Paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { isAntiAlias = true }
    }
}
