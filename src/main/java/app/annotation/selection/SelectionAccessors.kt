package app.annotation.selection

import android.graphics.RectF
import annotation.DrawingShape
import annotation.ShapeInformation
import annotation.TextBox
import app.drawing2.ParagraphBlock
import app.drawing2.PointData
import app.shape.EditableShape
import app.shape.ShapeObject
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import drawing.Drawable2

// The selection code reads these annotation accessors in property form.

val DrawingShape.isCurve: Boolean get() = isCurve()

val DrawingShape.isPolylineType: Boolean get() = isPolylineType()

fun DrawingShape.hasSides(): Boolean = hasSides

/** The stroke width of a drawn shape, carried by its first point like a pen stroke's. */
val DrawingShape.brushWidth: Float get() = firstPointSize

val ShapeInformation.strokeWidth: Float get() = getStrokeWidth()

val ShapeInformation.minPoint: PointData get() = getMinPoint()

val CroppedImageObject.croppedFrame: RectF get() = getCroppedFrame()

fun CroppedImageObject.updateFrame(newFrame: RectF) = setFrame(newFrame)

val TextBox.paragraphs: List<ParagraphBlock> get() = getColumns()

fun TextBox.updateFrame(newFrame: RectF) = setFrame(newFrame)

fun Drawable2.getObjectKey(): String = getKey()

val EditableShape.rotationDegrees: Double get() = getRotationDegrees()

/** A copy of the shape's current bounds, free to be changed by the caller. */
fun ShapeObject.currentBounds(): RectF = RectF(bounds)
