/*
 * Holds the state shared by shape annotations and leaves draw to subclasses: type, line style,
 * stroke width, stroke and fill colors, a point list, and an optional extra id and shape type.
 * Both constructors copy the given points into a new mutable list, so later changes to the
 * caller's list don't reach the drawing. The companion's drawFlattened paints a DrawingShape onto
 * a flattening canvas sized by the page media box. Its Paint uses a transfer mode chosen by
 * whether the stroke color counts as gray.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.SizeF
import app.control.ViewMetrics
import app.drawing.ShapeTool
import app.drawing.model.AnnotationType
import app.drawing.model.LineStyle
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint
import annotation.DrawingShape

abstract class ShapeDrawing: AnnotationBase {
    var type = AnnotationType.shape.value
    var lineStyle = LineStyle.LINE.value
    /**
     * Set once in each constructor and never changed afterwards.
     */
    val strokeWidth: Float
    var strokeColor = Color.argb(0xFF, 0x00, 0x00, 0x00)
    var fillColor = Color.argb(0xFF, 0x00, 0x00, 0x00)
    var points = mutableListOf<StrokePoint>()
    var extraId: Int? = null
    var shapeType = ShapeType.shape.value
    val timestamp: Double

    // The names some writers read these values by; the last constructor value is the rotation.
    val colorInt: Int get() = strokeColor
    val fillColorInt: Int get() = fillColor
    val id: Int? get() = extraId
    val rotate: Double get() = timestamp

    /**
     * This constructor leaves extraId null and shapeType at ShapeType.shape.value.
     */
    constructor(
        type: Int,
        lineStyle: Int,
        width: Float,
        strokeColor: Int,
        fillColor: Int,
        points: List<StrokePoint>,
        timestamp: Double
    ) : super() {
        this.type = type
        this.lineStyle = lineStyle
        this.strokeWidth = width
        this.strokeColor = strokeColor
        this.fillColor = fillColor
        this.points = points.toMutableList()
        this.timestamp = timestamp
    }

    constructor(
        type: Int,
        lineStyle: Int,
        width: Float,
        strokeColor: Int,
        fillColor: Int,
        points: List<StrokePoint>,
        extraId: Int?,
        shapeType: Int,
        timestamp: Double
    ) : super() {
        this.type = type
        this.lineStyle = lineStyle
        this.strokeWidth = width
        this.strokeColor = strokeColor
        this.fillColor = fillColor
        this.points = points.toMutableList()
        this.extraId = extraId
        this.shapeType = shapeType
        this.timestamp = timestamp
    }

    companion object {
        @JvmStatic
        fun drawFlattened(flattenInfo: FlattenCanvasDrawingInfo, shape: DrawingShape): Unit {
            val oldPaint = Paint()

            // When ViewMetrics.isGray is true, SRC_OVER paints the shape over the canvas;
            // otherwise DARKEN keeps the darker of new and existing values per channel, so the
            // stroke never lightens what lies beneath it.
            val isGray = ViewMetrics.isGray(shape.strokeColor)
            var xfermode: PorterDuffXfermode? = null
            if (isGray) {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            } else {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
            }
            oldPaint.setXfermode(
                xfermode
            )

            val bounds = flattenInfo.mediaBox
            // The copy is built from the shape plus the media box width and height as a SizeF.
            val info = DrawingShape(shape, SizeF(bounds.width().toFloat(), bounds.height().toFloat()), false)

            val strokeColor = shape.strokeColor
            val canvas = flattenInfo.canvas
            val shapeTool = ShapeTool()
            // The shape's own stroke color is used when it is non-null, otherwise the copy's; the
            // !! throws if both are null.
            shapeTool.drawPathInfoWithPaint(info, canvas, oldPaint, strokeColor ?: info.strokeColor!!)
        }

        /** The shape writers' name for [drawFlattened]. */
        @JvmStatic
        fun updateDrawingShape(flattenInfo: FlattenCanvasDrawingInfo, shape: DrawingShape) = drawFlattened(flattenInfo, shape)
    }
}
