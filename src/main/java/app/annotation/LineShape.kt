/*
 * Holds the shared state of line-style markups: shape type, color, frame, strokes, text and a
 * trailing numeric value that subclasses turn into annotations.
 */
package app.annotation

import android.graphics.Color
import android.graphics.RectF
import app.drawing.model.LineStyle
import app.drawing2.Stroke

abstract class LineShape(
    shapeType: Int,
    color: Int,
    markerFrame: RectF,
    frame: RectF,
    paths: MutableList<Stroke>,
    text: String,
    scale: Double,
) : AnnotationBase() {
    var shapeType: Int = LineStyle.LINE.value
    var color: Int = Color.BLACK
    var frame: RectF = RectF()
    var paths: MutableList<Stroke> = mutableListOf()
    var text: String = ""
    val scale: Double

    // A highlight's writer reads the frame and the last value (the line's angle) by these names.
    val viewRect: RectF get() = frame
    val lineAngle: Double get() = scale

    /**
     * The defaults declared above are replaced here, so every instance carries its constructor
     * values.
     */
    init {
        this.shapeType = shapeType
        this.color = color
        this.frame = frame
        this.paths = paths
        this.text = text
        this.scale = scale
    }
}
