package writing.pen

import android.graphics.PointF
import android.graphics.RectF
import annotation.DrawingShape
import annotation.Shape
import app.drawing.DrawingObject
import app.drawing.LassoSelector
import app.drawing.ShapeTool
import app.drawing2.Stroke
import app.input.StrokeSampler
import geometry.PathBuilder

// The pen view reaches the lasso, the stroke tools and the samples under these names.

/** Whether a lasso is being drawn; the selector shows it highlighted meanwhile. */
var LassoSelector.active: Boolean
    get() = highlighted
    set(value) {
        highlighted = value
    }

/** The smoothed outline of the lasso being drawn. */
val LassoSelector.lassoPath: PathBuilder get() = helper

/** The last [count] lasso points in page units (divided by [scale]); null before the first point. */
fun LassoSelector.sampleSelection(count: Int, scale: Float): ArrayList<PointF>? = scalePoints(count, scale)

/** The stroke the tool is drawing. */
val DrawingObject.currentPath: Shape get() = getPathInfo()

/** The tools take no predicted point; the stroke follows the real ones. */
fun DrawingObject.onPointerMove(pressure: Float, coord: PointF, @Suppress("UNUSED_PARAMETER") predicted: PointF?) =
    onPointerMove(pressure, coord)

fun DrawingObject.onPointerUp(pressure: Float, coord: PointF) = onPointerUp(pressure, coord, null)

fun ShapeTool.drawShapeWithColor(pathInfo: DrawingShape, canvas: android.graphics.Canvas, color: Int) =
    drawPathInfoWithColor(pathInfo, canvas, color)

/** True while the held stroke is being turned into a shape. */
val StrokeSampler.isShapeRecognized: Boolean get() = isStrokeActive

val PressureInfo.value: Float get() = pressure

val Stroke.bounds: RectF get() = getBounds()

fun Shape.setMode(value: Int) {
    mode = value
}

fun Shape.setFigure(value: Int) {
    figure = value
}
