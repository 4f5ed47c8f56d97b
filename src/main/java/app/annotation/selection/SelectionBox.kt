/*
 * Treats the selected annotations of a page as one editable frame. It keeps only the annotations
 * whose type code is among the chosen types, and measures their combined box in frame coordinates
 * (page units times pageScale). When a handle is dragged it rescales each object's points or
 * frame. A gesture runs in this order: onTouchStart copies each selected object's points and
 * frames into snapshot, then resize calls rebuild the objects from that same record, so repeated
 * calls do not compound, then onTouchEnd records the result as the next gesture's base. bounds,
 * originalBound and initialBounds hold the shared frame state, and isRotated decides which one the
 * frame getters report.
 */
package app.annotation.selection

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.Pair
import android.util.SizeF
import annotation.DrawingShape
import annotation.Shape
import annotation.ShapeInformation
import annotation.StickyNote
import annotation.TextBox
import annotation.TypedAnnotation
import app.annotation.selection.AnnotationSelectionView.SelectionMode
import app.control.ShapeOutlines
import app.drawing.model.AnnotationType
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing2.PointData
import app.drawing2.StrokePoint
import app.shape.EditableShape
import app.shape.EditableShape.ControlPoint as HandleType
import app.shape.ShapeObject.SelectionType
import collection.AnnotationSubtypeList
import com.belvirix.flexciljsonmodel.jsonmodel.objects.page.CroppedImageObject
import geometry.GeometryUtils

/**
 * The caller's annotation list is kept as given, not copied, so adding or removing items there
 * changes what selectedObjects returns. boundary seeds both bounds and originalBound, but the
 * updateBounds call in init replaces both whenever at least one selected object yields a
 * rectangle.
 */
open class SelectionBox(
    documentKey: String,
    objectId: Int,
    pageScale: Float,
    boundary: RectF,
    borderWidth: Float,
    annotationObjList: ArrayList<TypedAnnotation>,
    selectedObjectTypes: ArrayList<AnnotationType>
) : EditableShape() {
    /**
     * isFlipped, isMovable, isRotated, hasSelectableObject and getSelectionType test this list
     * with contains, while selectedObjects filters by the integer codes in selectedTypeValues. The
     * two are filled together in init and must stay in step if either is reassigned.
     */
    var selectedObjectTypes: List<AnnotationType> = ArrayList()
    /**
     * Factor from page units to frame units. updateBounds and getUnionBounds multiply object boxes
     * and stroke widths by it, and getSelectionSize divides by it, skipping the division when it
     * is zero.
     */
    val pageScale: Float
    /**
     * Integer codes of selectedObjectTypes. selectedObjects keeps an annotation only when its type
     * code is in here, so an empty list selects nothing and every capability check then returns
     * false.
     */
    var selectedTypeValues = AnnotationSubtypeList<Int>()
    var annotationObjects: MutableList<TypedAnnotation> = ArrayList()
    /**
     * Frame as of the last updateBounds, or of the end of a rotated or multi-object resize.
     * getSelectionSize measures the frame's move from it, and transform maps from it when no
     * snapshot exists.
     */
    var originalBound: RectF
    /**
     * Padding around the frame. updateBounds sets it to the widest stroke, mask or shape width
     * times pageScale, and the frame getters grow the rectangle by half of it on every side.
     */
    var borderWidth: Float

    var alpha: Float? = null
    var changed: Boolean = false
    var dragOffset: Pair<Float, Float>? = null
    /**
     * isRotated treats only ROTATE and FRAME as unrotated, so any other mode combined with a
     * nonzero rotation switches the frame getters to initialBounds.
     */
    var mode: SelectionMode = SelectionMode.FRAME
    var polygonSides: Int? = null
    var scaleX: Double = 0.0
    var scaleY: Double = 0.0
    /**
     * Record of the selected objects' points and frames, keyed by annotation key, taken by
     * onTouchStart and onTouchEnd. resize does nothing while it is null, and it always scales from
     * this record, never from the live points.
     */
    var snapshot: ShapeData? = null
    var strokeWidth: Int? = null
    var fillColor: Int? = null
    var opacity: Int? = null

    // Style chosen for the whole selection, drawn in place of the objects' own (null keeps theirs).
    var overrideColor: Int? = null
    /** [fillColor] under the name the selection preview reads it by. */
    var overrideFillColor: Int?
        get() = fillColor
        set(value) { fillColor = value }
    var overrideDashType: Int? = null

    /** Type checks read [selectedTypeValues] (which mirrors [selectedObjectTypes]) once it is filled. */
    val useTypeValues: Boolean get() = selectedTypeValues.isNotEmpty()

    /**
     * boundary is copied twice so that later changes to bounds or originalBound never touch the
     * caller's rectangle.
     */
    init {
        this.label = documentKey
        this.objectId = objectId
        this.pageScale = pageScale
        this.originalBound = RectF(boundary)
        bounds = RectF(boundary)
        this.annotationObjects = annotationObjList
        this.borderWidth = borderWidth
        this.selectedObjectTypes = selectedObjectTypes
        // selectedObjects matches annotations against these integer codes, not against the enum
        // values themselves.
        for (type in selectedObjectTypes) {
            selectedTypeValues.add(type.value)
        }
        // Rotation is taken from the object only when exactly one annotation is given, so a group
        // starts unrotated. If one object passes more than one of these checks, the last match
        // wins. This must run before updateBounds, which stores initialBounds only when rotation
        // is nonzero.
        if (annotationObjList.size == 1) {
            for (typedAnnotation in annotationObjList) {
                if (typedAnnotation is DrawingShape) {
                    this.rotation = typedAnnotation.rotation.toFloat()
                }
                if (typedAnnotation is Shape && typedAnnotation.isHighlighterSquare) {
                    this.rotation = typedAnnotation.rotate.toFloat()
                }
                if (typedAnnotation is ShapeInformation) {
                    this.rotation = typedAnnotation.rotate.toFloat()
                }
            }
        }
        // Replaces the seeded boundary with the measured union of the selected objects, scaled by
        // pageScale, and sets borderWidth.
        updateBounds()
    }

    companion object {
        /**
         * Returns the axis-aligned box of a drawn shape's outline after the outline is turned by
         * the shape's rotation, in the points' own units. If the first point is not a StrokePoint
         * or the last is not a PointData, an empty RectF is returned. Rectangles, isosceles
         * triangles, ellipses and polygons get an outline. Any other type leaves the outline
         * empty, and the min/max loop then returns (MAX_VALUE, MAX_VALUE, -MAX_VALUE, -MAX_VALUE).
         */
        fun getShapeBounds(shapeInfo: DrawingShape): RectF {
            val firstOrNull = shapeInfo.points.firstOrNull() as? StrokePoint ?: return RectF()
            val lastOrNull = shapeInfo.points.lastOrNull() as? PointData ?: return RectF()
            // This box, grown by half the first point's width, serves two uses: it is the
            // ellipse's outline, and its centre is the point every outline point is turned about.
            val rotatedBoundsFromPoints = GeometryUtils.expandedSegmentBounds(
                shapeInfo.points,
                firstOrNull.width / 2.0f
            )
            val shapeType = shapeInfo.shapeType
            val outline = ArrayList<PointF>()
            // The two end points are ordered into a rectangle, so either drag direction yields the
            // same four edges. Example: start (50, 10) and end (20, 40) give left 20, top 10,
            // right 50, bottom 40, traced from the top-left corner clockwise.
            if (shapeType == ShapeType.rectangle.value) {
                val startPoint = firstOrNull.toPointF()
                val endPoint = lastOrNull.toPointF()
                val startX = startPoint.x
                val endX = endPoint.x
                val left = if (startX < endX) startX else endX
                val startY = startPoint.y
                val endY = endPoint.y
                val top = if (startY < endY) startY else endY
                val right = if (startX > endX) startX else endX
                val bottom = if (startY > endY) startY else endY
                val rectF = RectF(left, top, right, bottom)
                outline.addAll(ShapeOutlines.lineOutline(16, PointF(rectF.left, rectF.top), PointF(rectF.right, rectF.top)))
                outline.addAll(ShapeOutlines.lineOutline(16, PointF(rectF.right, rectF.top), PointF(rectF.right, rectF.bottom)))
                outline.addAll(ShapeOutlines.lineOutline(16, PointF(rectF.right, rectF.bottom), PointF(rectF.left, rectF.bottom)))
                outline.addAll(ShapeOutlines.lineOutline(16, PointF(rectF.left, rectF.bottom), PointF(rectF.left, rectF.top)))
            } else if (shapeType == ShapeType.isoscelestriangle.value) {
                outline.addAll(ShapeOutlines.isoscelesOutline(firstOrNull.toPointF(), lastOrNull.toPointF()))
            } else if (shapeType == ShapeType.ellipse.value) {
                outline.addAll(ShapeOutlines.ellipseOutline(rotatedBoundsFromPoints))
            } else if (shapeType == ShapeType.polygon.value) {
                // A polygon with no stored side count is outlined here with 5 sides.
                outline.addAll(ShapeOutlines.polygonOutline(shapeInfo.sides ?: 5, firstOrNull.toPointF(), lastOrNull.toPointF()))
            }
            val rotatedPoints = ArrayList<PointF>()
            for (point in outline) {
                val center = PointF(rotatedBoundsFromPoints.centerX(), rotatedBoundsFromPoints.centerY())
                // Converts the stored radians to degrees for Matrix.setRotate. Example: a rotation
                // of Math.PI / 2 gives 90 degrees, turned about the centre of the grown point box.
                val rotation = (((shapeInfo.rotation / Math.PI) * 180.0f).toFloat()).toDouble()
                val coords = floatArrayOf(point.x, point.y)
                // If mapping a point throws, that point is kept unturned rather than dropped, so
                // the outline keeps every point.
                val rotatedPoint = try {
                    val matrix = Matrix()
                    matrix.setRotate(rotation.toFloat(), center.x, center.y)
                    matrix.mapPoints(coords)
                    PointF(coords[0], coords[1])
                } catch (unused: Exception) {
                    null
                } ?: point
                rotatedPoints.add(rotatedPoint)
            }
            // These start values let the first point set every bound. The maxima start at
            // -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the
            // most negative one.
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            for (rotated in rotatedPoints) {
                val x = rotated.x
                if (minX > x) {
                    minX = x
                }
                if (maxX < x) {
                    maxX = x
                }
                val y = rotated.y
                if (minY > y) {
                    minY = y
                }
                if (maxY < y) {
                    maxY = y
                }
            }
            return RectF(minX, minY, maxX, maxY)
        }

        /**
         * Writes rescaled points back to a drawn shape. Control points are replaced only for a
         * curve that already has curvePoints; for every other shape the controls argument is
         * ignored. A polygon that has no side count gets defaultSideCount stored.
         */
        fun setShapePoints(strokes: DrawingShape, points: ArrayList<StrokePoint>, controls: ArrayList<PointF>) {
            if (!strokes.isCurve || strokes.curvePoints == null) {
                if (strokes.shapeType == ShapeType.polygon.value) {
                    strokes.setPoints(points)
                    strokes.sides = strokes.sides ?: strokes.defaultSideCount
                } else {
                    strokes.setPoints(points)
                }
            } else {
                strokes.setPoints(points)
                strokes.replaceControlPoints(controls)
            }
        }
    }

    /**
     * A new list is built on every read by filtering annotationObjects by type code, so each
     * access walks the whole list. Adding to the returned list does not add to the selection.
     */
    val selectedObjects: ArrayList<TypedAnnotation>
        get() {
            val selected = ArrayList<TypedAnnotation>()
            for (obj in this.annotationObjects) {
                if (selectedTypeValues.contains(obj.type)) {
                    selected.add(obj)
                }
            }
            return selected
        }

    @JvmName("selectedObjectsOf")
    fun getSelectedObjects(): ArrayList<TypedAnnotation> = selectedObjects

    /**
     * The returned SizeF holds how far the frame's top-left corner has moved from originalBound:
     * width is the x offset and height the y offset. With isAbsolute both offsets are divided by
     * pageScale. Example: frame left 150, top 80, originalBound left 100, top 60 and pageScale 2
     * give (50, 20), or (25, 10) when absolute. Any exception yields (0, 0).
     */
    fun getSelectionSize(isAbsolute: Boolean): SizeF {
        try {
            val rect = if (isRotated) initialBounds else bounds
            var sizeF = SizeF(rect.left - originalBound.left, rect.top - originalBound.top)
            if (isAbsolute) {
                val width = if (this.pageScale != 0.0f) sizeF.width / this.pageScale else sizeF.width
                val height2 = sizeF.height
                val height = if (this.pageScale != 0.0f) height2 / this.pageScale else height2
                sizeF = SizeF(width, height)
            }
            return sizeF
        } catch (unused: Exception) {
            return SizeF(0.0f, 0.0f)
        }
    }

    /**
     * Returns a copy, so callers may change the result without moving the frame.
     */
    override fun getBoundaryRect(): RectF =
        if (this.isRotated) RectF(this.initialBounds) else RectF(this.bounds)

    /**
     * When rotated, this returns initialBounds itself, not a copy, so a caller that changes the
     * result changes initialBounds.
     */
    override fun getBoundary(): RectF =
        if (isRotated) initialBounds else super.getBoundary()

    /**
     * Turns the unrotated frame from EditableShape by rotation and boxes the result. It reads
     * super.getBoundary, so the initialBounds switch in getBoundary does not apply here.
     */
    val boundingRect: RectF
        get() = GeometryUtils.rotatedBounds(rotation, super.getBoundary())

    /**
     * Measures the same union of object boxes as updateBounds but returns it instead of storing
     * it: scaled by pageScale, grown by half borderWidth on every side, then scaled by
     * scaleFactor. Unlike updateBounds, a lone drawn shape with sides is measured by its turned
     * outline. Returns null when no selected object is recognised. Example: union (10, 20, 30,
     * 40), pageScale 2, borderWidth 4 and scaleFactor 0.5 give (20, 40, 60, 80), then (18, 38, 62,
     * 82), then (9, 19, 31, 41).
     */
    fun getUnionBounds(scaleFactor: Float): RectF? {
        var maxStrokeWidth = 0.0f
        var unionedRect: RectF? = null
        for (annotation in selectedObjects) {
            val type = annotation.type
            val newWidth: Float
            // For pen and highlighter strokes, the point box is turned only for a highlighter
            // square with a nonzero rotate. Every other stroke uses its bare point box.
            if (type == AnnotationType.drawingBallPen.value || type == AnnotationType.drawingHighlighter.value) {
                val shape = annotation as? Shape ?: continue
                var rect = GeometryUtils.boundsOfPointList(shape.points)
                val degrees = GeometryUtils.radiansToDegrees(shape.rotate)
                if (degrees != 0.0f && shape.isHighlighterSquare) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    // Each corner is passed through rotatePoint about the box centre, and kept as
                    // is when that returns null. boundsOfPointFs then boxes the four results.
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (unionedRect != null) {
                        rect = GeometryUtils.unionRects(unionedRect, rect)
                    }
                } else if (unionedRect != null) {
                    rect = GeometryUtils.unionRects(unionedRect, rect)
                }
                newWidth = shape.strokeWidth
                unionedRect = rect
            } else if (type == AnnotationType.shape.value) {
                val drawingShape = annotation as? DrawingShape ?: continue
                if (selectedObjects.size == 1) {
                    var rect: RectF
                    if (drawingShape.hasSides()) {
                        rect = getShapeBounds(drawingShape)
                    } else {
                        rect = GeometryUtils.boundsOfPointList(drawingShape.points)
                        if (drawingShape.shapeType == ShapeType.curve.value) {
                            rect = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                        }
                        if (unionedRect != null) {
                            rect = GeometryUtils.unionRects(unionedRect, rect)
                        }
                    }
                    unionedRect = rect
                } else {
                    val boundsOfPointList = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                    if (drawingShape.rotation != 0.0) {
                        val degrees = GeometryUtils.radiansToDegrees(drawingShape.rotation)
                        val leftTop = PointF(boundsOfPointList.left, boundsOfPointList.top)
                        val rightTop = PointF(boundsOfPointList.right, boundsOfPointList.top)
                        val leftBottom = PointF(boundsOfPointList.left, boundsOfPointList.bottom)
                        val rightBottom = PointF(boundsOfPointList.right, boundsOfPointList.bottom)
                        val center = PointF(boundsOfPointList.centerX(), boundsOfPointList.centerY())
                        val rotatedRect = GeometryUtils.boundsOfPointFs(
                            listOf(
                                GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                                GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                                GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                                GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                            )
                        )
                        if (unionedRect != null) {
                            unionedRect.union(rotatedRect)
                        } else {
                            unionedRect = rotatedRect
                        }
                    } else {
                        var rect = GeometryUtils.boundsOfPointList(drawingShape.points)
                        if (drawingShape.shapeType == ShapeType.curve.value) {
                            rect = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                        }
                        if (unionedRect != null) {
                            rect = GeometryUtils.unionRects(unionedRect, rect)
                        }
                        unionedRect = rect
                    }
                }
                newWidth = drawingShape.brushWidth
            } else if (type == AnnotationType.masking.value) {
                // A mask is turned only when its rotate is nonzero and it does not have two
                // points. Two-point masks use their bare point box.
                val shapeInformation = annotation as? ShapeInformation ?: continue
                var rect = GeometryUtils.boundsOfPointList(shapeInformation.points)
                val degrees = GeometryUtils.radiansToDegrees(shapeInformation.rotate)
                if (degrees != 0.0f && !shapeInformation.hasTwoPoints()) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (unionedRect != null) {
                        rect = GeometryUtils.unionRects(unionedRect, rect)
                    }
                } else if (unionedRect != null) {
                    rect = GeometryUtils.unionRects(unionedRect, rect)
                }
                newWidth = shapeInformation.strokeWidth
                unionedRect = rect
            } else if (type == AnnotationType.imageFile.value) {
                val croppedImageObject = annotation as? CroppedImageObject ?: continue
                var rect = croppedImageObject.croppedFrame
                val degrees = GeometryUtils.radiansToDegrees(croppedImageObject.rotation)
                if (degrees != 0.0f) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (unionedRect != null) {
                        unionedRect.union(rect)
                        continue
                    }
                } else if (unionedRect != null) {
                    unionedRect.union(rect)
                    continue
                }
                unionedRect = rect
                continue
            } else if (type == AnnotationType.textbox.value) {
                val textBox = annotation as? TextBox ?: continue
                var rect = textBox.frame.toRectF()
                val degrees = GeometryUtils.radiansToDegrees(textBox.rotation)
                if (degrees != 0.0f) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (unionedRect != null) {
                        unionedRect.union(rect)
                        continue
                    }
                } else if (unionedRect != null) {
                    unionedRect.union(rect)
                    continue
                }
                unionedRect = rect
                continue
            } else {
                // Any type outside the six handled ones is skipped. Sticky notes are never turned.
                if (type != AnnotationType.stickyNote.value) {
                    continue
                }
                val stickyNote = annotation as? StickyNote ?: continue
                val rect = stickyNote.frame.toRectF()
                if (unionedRect != null) {
                    unionedRect.union(rect)
                    continue
                }
                unionedRect = rect
                continue
            }
            maxStrokeWidth = Math.max(maxStrokeWidth, newWidth)
        }

        if (unionedRect != null) {
            val left = unionedRect.left * pageScale
            val top = unionedRect.top * pageScale
            val pageRect = RectF(left, top, unionedRect.width() * pageScale + left, unionedRect.height() * pageScale + top)
            val insetRect = RectF(pageRect)
            // A negative inset grows the rectangle, adding half the border width on every side.
            val inset = -(borderWidth / 2.0f)
            insetRect.inset(inset, inset)
            val scaledLeft = insetRect.left * scaleFactor
            val scaledTop = insetRect.top * scaleFactor
            return RectF(
                scaledLeft,
                scaledTop,
                insetRect.width() * scaleFactor + scaledLeft,
                insetRect.height() * scaleFactor + scaledTop
            )
        }
        return null
    }

    /**
     * Read from the first selected object only. It is null for an empty selection or when that
     * object is not a DrawingShape.
     */
    val shapeType: Int?
        get() {
            val drawingShape = this.selectedObjects.firstOrNull() as? DrawingShape
            return drawingShape?.shapeType
        }

    /**
     * Same rule as shapeType: only the first selected object is read, and only when it is a
     * DrawingShape.
     */
    override fun getStrokePoints(): MutableList<StrokePoint>?
        {
            val drawingShape = this.selectedObjects.firstOrNull() as? DrawingShape
            return drawingShape?.points
        }

    /**
     * True only when the selection holds exactly one object, and that object is one of: a line or
     * two-point Shape, a two-point mask, or a line-like or polyline DrawingShape.
     */
    val hasEditableObject: Boolean
        get() {
            if (selectedObjects.isEmpty()) {
                return false
            }
            if (selectedObjects.size != 1) {
                return false
            }
            // This loop runs once, because the size check above leaves exactly one object.
            for (typedAnnotation in selectedObjects) {
                if (typedAnnotation is Shape) {
                    if (typedAnnotation.isLine || typedAnnotation.points.size == 2) {
                        return true
                    }
                }
                if (typedAnnotation is ShapeInformation) {
                    if (typedAnnotation.hasTwoPoints()) {
                        return true
                    }
                }
                if (typedAnnotation is DrawingShape) {
                    if (typedAnnotation.isLineLike || typedAnnotation.isPolylineType) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Tested against selectedObjectTypes, not the objects. A single non-shape type in the list
     * makes this false, even if no object of that type is present. An empty selection gives false.
     */
    val isAllShapes: Boolean
        get() {
            if (selectedObjects.isEmpty()) {
                return false
            }
            for (annotationType in selectedObjectTypes) {
                if (annotationType != AnnotationType.shape) {
                    return false
                }
            }
            return true
        }

    override fun isCustomShape(): Boolean =
        true

    /**
     * With one object: a line Shape or a text box gives false, a mask gives true unless it has two
     * points, and an image gives true. Any other single object falls through to the group rules.
     * An empty selection skips every check and returns true. Example: one ball-pen stroke that is
     * not a line passes the loop; its only type is drawingBallPen, so the result is true.
     */
    override fun isFlipped(): Boolean
        {
            if (!selectedObjects.isEmpty()) {
                if (selectedObjects.size == 1) {
                    for (typedAnnotation in selectedObjects) {
                        if ((typedAnnotation as? Shape)?.isLine == true) {
                            return false
                        }
                        if (typedAnnotation is ShapeInformation) {
                            return !typedAnnotation.hasTwoPoints()
                        }
                        if (typedAnnotation is TextBox) {
                            return false
                        }
                        if (typedAnnotation is CroppedImageObject) {
                            return true
                        }
                    }
                }
                // From here on the group rules apply: a textbox, shape or stickyNote type anywhere
                // in the list makes the selection unflippable.
                val isFlippable = !selectedObjects.isEmpty() &&
                        !selectedObjectTypes.contains(AnnotationType.textbox) &&
                        !selectedObjectTypes.contains(AnnotationType.shape) &&
                        !selectedObjectTypes.contains(AnnotationType.stickyNote)
                if (!isFlippable) {
                    return false
                }
                if (isAllShapes) {
                    return false
                }
                // The result of this check is not used.
                if (!selectedObjects.isEmpty() &&
                    !selectedObjectTypes.contains(AnnotationType.imageFile) &&
                    !selectedObjectTypes.contains(AnnotationType.textbox) &&
                    !selectedObjectTypes.contains(AnnotationType.drawingBallPen) &&
                    !selectedObjectTypes.contains(AnnotationType.drawingHighlighter)
                ) {
                    selectedObjectTypes.contains(AnnotationType.masking)
                }
            }
            return true
        }

    override fun isLocked(): Boolean =
        false

    /**
     * A sticky note blocks moving the whole selection, even when movable types are also present.
     * Otherwise any one of the six listed types is enough.
     */
    override fun isMovable(): Boolean
        {
            if (selectedObjects.isEmpty()) {
                return false
            }
            if (selectedObjectTypes.contains(AnnotationType.stickyNote)) {
                return false
            }
            return selectedObjectTypes.contains(AnnotationType.drawingBallPen) ||
                    selectedObjectTypes.contains(AnnotationType.drawingHighlighter) ||
                    selectedObjectTypes.contains(AnnotationType.masking) ||
                    selectedObjectTypes.contains(AnnotationType.shape) ||
                    selectedObjectTypes.contains(AnnotationType.imageFile) ||
                    selectedObjectTypes.contains(AnnotationType.textbox)
        }

    /**
     * True only when the selection holds one of the six transformable types, rotationDegrees is
     * nonzero, and mode is neither ROTATE nor FRAME. While true, getBoundary, getBoundaryRect,
     * getBoundsClone, frameBounds, scaledBounds and getSelectionSize read initialBounds, set by
     * setFrameBound, instead of the live bounds.
     */
    val isRotated: Boolean
        get() {
            if (!selectedObjectTypes.contains(AnnotationType.drawingBallPen) &&
                !selectedObjectTypes.contains(AnnotationType.drawingHighlighter) &&
                !selectedObjectTypes.contains(AnnotationType.masking) &&
                !selectedObjectTypes.contains(AnnotationType.shape) &&
                !selectedObjectTypes.contains(AnnotationType.imageFile) &&
                !selectedObjectTypes.contains(AnnotationType.textbox)) {
                return false
            }
            if (this.rotationDegrees != 0.0) {
                val mode = this.mode
                if (mode != SelectionMode.ROTATE && mode != SelectionMode.FRAME) {
                    return true
                }
            }
            return false
        }

    override fun isSelectable(): Boolean =
        true

    /**
     * Counts types, not objects. Example: three ball-pen strokes give MULTIPLE_OBJECT; a stroke
     * plus a text box gives MULTIPLE_OBJECT_MIXEDTYPE; no types give NONE.
     */
    override fun getSelectionType(): SelectionType
        {
            return if (selectedObjectTypes.size == 1) {
                SelectionType.MULTIPLE_OBJECT
            } else if (selectedObjectTypes.size <= 1) {
                SelectionType.NONE
            } else {
                SelectionType.MULTIPLE_OBJECT_MIXEDTYPE
            }
        }

    /**
     * Returns a new copy of initialBounds when rotated, or of currentBounds() otherwise, grown by
     * half borderWidth on every side.
     */
    override fun getBoundsClone(): RectF
        {
            val bounds = RectF(if (isRotated) initialBounds else currentBounds())
            bounds.inset(-this.borderWidth / 2.0f, -this.borderWidth / 2.0f)
            return bounds
        }

    /**
     * Same padding as getBoundsClone, but when not rotated it starts from bounds rather than
     * currentBounds().
     */
    val frameBounds: RectF
        get() {
            val rectF: RectF
            if (isRotated) {
                rectF = RectF(this.initialBounds)
            } else {
                rectF = RectF(this.bounds)
            }
            rectF.inset(-this.borderWidth / 2.0f, -this.borderWidth / 2.0f)
            return rectF
        }

    /**
     * Compares only the shapeType of DrawingShape objects with the given code. Strokes, masks,
     * images and text boxes never match.
     */
    fun hasShapeType(shapeType: Int): Boolean {
        for (obj in selectedObjects) {
            if (obj is DrawingShape) {
                if (obj.shapeType == shapeType) {
                    return true
                }
            } else {
                continue
            }
        }
        return false
    }

    /**
     * Builds the same per-object record as onTouchEnd without replacing snapshot. Highlighter
     * squares and masks also store their rotate value, which onTouchStart leaves out.
     */
    fun createSnapshot(): ShapeData {
        val shapeData = ShapeData()
        // Taken from the pending snapshot when one exists, so a record made mid-gesture still
        // holds the gesture's start frame. Otherwise a copy of the live bounds is used.
        shapeData.bounds = snapshot?.bounds ?: RectF(bounds)
        for (typedAnnotation in selectedObjects) {
            val shape = typedAnnotation as? Shape
            val strokeMap = shapeData.strokeMap
            if (shape != null) {
                // Keys are stored as independent string copies
                val key = String(shape.key.toCharArray())
                // origin is the top-left that resize measures every stored point from. Points are
                // copied into new StrokePoint objects, so later edits to the live points do not
                // change the record.
                val topLeft = shape.topLeft
                val shapeSnapshot = ShapeData.ShapeSnapshot()
                shapeSnapshot.origin = PointF(topLeft.x, topLeft.y)
                for (strokePoint in shape.points) {
                    shapeSnapshot.points.add(StrokePoint(strokePoint.x, strokePoint.y, strokePoint.width))
                }
                if (shape.isHighlighterSquare) {
                    // The highlighter square's rotate value is stored in the record's strokeWidth
                    // field.
                    shapeSnapshot.strokeWidth = shape.rotate
                }
                strokeMap.put(key, shapeSnapshot)
                continue
            }
            val drawingShape = typedAnnotation as? DrawingShape
            if (drawingShape != null) {
                val key2 = String(drawingShape.key.toCharArray())
                val topLeft2 = drawingShape.topLeft
                val shapeSnapshot2 = ShapeData.ShapeSnapshot()
                shapeSnapshot2.origin = PointF(topLeft2.x, topLeft2.y)
                // A curve also keeps its control points in segments, which resize scales together
                // with the points. A polygon keeps its side count, falling back to
                // defaultSideCount.
                if (drawingShape.isCurve) {
                    shapeSnapshot2.segments.addAll(drawingShape.controlPoints)
                    for (strokePoint2 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint2.x, strokePoint2.y, strokePoint2.width))
                    }
                } else if (drawingShape.shapeType == ShapeType.polygon.value) {
                    for (strokePoint3 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint3.x, strokePoint3.y, strokePoint3.width))
                    }
                    shapeSnapshot2.pointCount = drawingShape.sides ?: drawingShape.defaultSideCount
                } else {
                    for (strokePoint4 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint4.x, strokePoint4.y, strokePoint4.width))
                    }
                }
                shapeSnapshot2.shapeType = drawingShape.shapeType
                strokeMap.put(key2, shapeSnapshot2)
            }
            val shapeInformation = typedAnnotation as? ShapeInformation
            if (shapeInformation != null) {
                val key3 = String(shapeInformation.key.toCharArray())
                val minPoint = shapeInformation.minPoint
                val shapeSnapshot3 = ShapeData.ShapeSnapshot()
                shapeSnapshot3.origin = PointF(minPoint.x, minPoint.y)
                for (strokePoint5 in shapeInformation.points) {
                    shapeSnapshot3.points.add(StrokePoint(strokePoint5.x, strokePoint5.y, strokePoint5.width))
                }
                shapeSnapshot3.strokeWidth = shapeInformation.rotate
                strokeMap.put(key3, shapeSnapshot3)
            }
            // Images and text boxes are recorded by frame rather than by points: images in
            // eraseMap and text boxes in shapeMap, both keyed by annotation key.
            val croppedImageObject = typedAnnotation as? CroppedImageObject
            if (croppedImageObject != null) {
                val key4 = String(croppedImageObject.key.toCharArray())
                shapeData.eraseMap.put(
                    key4,
                    ImageObject(croppedImageObject.key, croppedImageObject.frame, croppedImageObject.cropBox, croppedImageObject.rotation)
                )
            }
            val textBox = typedAnnotation as? TextBox
            if (textBox != null) {
                val key5 = String(textBox.key.toCharArray())
                shapeData.shapeMap.put(
                    key5,
                    TextBoxObject(textBox.key, textBox.frame, textBox.paragraphs, textBox.text, textBox.rotation)
                )
            }
        }
        return shapeData
    }

    /**
     * True when any selected Shape has mode equal to PenType.fountain's value. Objects of other
     * classes are skipped.
     */
    fun hasFountainFill(): Boolean {
        for (obj in selectedObjects) {
            if (obj is Shape) {
                if (obj.mode == PenType.fountain.value) {
                    return true
                }
            } else {
                continue
            }
        }
        return false
    }

    /**
     * Tests isLineLike on each DrawingShape, the same flag hasEditableObject uses, and is true as
     * soon as one matches.
     */
    val hasCurvedShape: Boolean
        get() {
            for (obj in selectedObjects) {
                if (obj is DrawingShape) {
                    if (obj.isLineLike) {
                        return true
                    }
                } else {
                    continue
                }
            }
            return false
        }

    /**
     * Example: bounds (100, 100, 200, 150), borderWidth 10 and scaleFactor 2 give the grown
     * rectangle (95, 95, 205, 155), then (190, 190, 410, 310). When rotated, the same steps start
     * from initialBounds.
     */
    fun scaledBounds(scaleFactor: Float): RectF {
        if (isRotated) {
            val returnRect = RectF(this.initialBounds)
            returnRect.inset(-this.borderWidth / 2.0f, -this.borderWidth / 2.0f)
            val left = returnRect.left * scaleFactor
            val top = returnRect.top * scaleFactor
            return RectF(
                left,
                top,
                returnRect.width() * scaleFactor + left,
                returnRect.height() * scaleFactor + top
            )
        }
        val returnRect = RectF(this.bounds)
        returnRect.inset(-this.borderWidth / 2.0f, -this.borderWidth / 2.0f)
        val left = returnRect.left * scaleFactor
        val top = returnRect.top * scaleFactor
        return RectF(
            left,
            top,
            returnRect.width() * scaleFactor + left,
            returnRect.height() * scaleFactor + top
        )
    }

    /**
     * Same type test as isMovable, but without the sticky-note exclusion: sticky notes alone give
     * false, while a sticky note with a stroke gives true. resize, onTouchStart and onTouchEnd all
     * stop early when this is false.
     */
    fun hasSelectableObject(): Boolean {
        if (selectedObjects.isEmpty()) {
            return false
        }
        return selectedObjectTypes.contains(AnnotationType.drawingBallPen) ||
                selectedObjectTypes.contains(AnnotationType.drawingHighlighter) ||
                selectedObjectTypes.contains(AnnotationType.masking) ||
                selectedObjectTypes.contains(AnnotationType.shape) ||
                selectedObjectTypes.contains(AnnotationType.imageFile) ||
                selectedObjectTypes.contains(AnnotationType.textbox)
    }

    /**
     * Resets per-object working state: highlighter squares lose tempPoints and are marked pending,
     * masks lose regions and become visible, drawn shapes lose pathPoints and are locked, images
     * drop referenceFrame and are marked modified, and text boxes drop snapFrame and are locked. A
     * Shape that is not a highlighter square reaches continue, so none of the later checks run for
     * it.
     */
    fun clearPoints() {
        for (obj in selectedObjects) {
            if (obj is Shape) {
                if (!obj.isHighlighterSquare) {
                    continue
                }
                val shape = obj
                shape.tempPoints.clear()
                shape.pending = true
            }
            if (obj is ShapeInformation) {
                val si = obj
                si.regions.clear()
                si.visible = true
            }
            if (obj is DrawingShape) {
                val ds = obj
                ds.pathPoints.clear()
                ds.locked = true
            }
            if (obj is CroppedImageObject) {
                val cio = obj
                cio.referenceFrame = null
                cio.isModified = true
            }
            if (obj is TextBox) {
                val tb = obj
                tb.snapFrame = null
                tb.locked = true
            }
        }
    }

    /**
     * Recomputes the frame from the objects' current geometry. The union of the object boxes,
     * scaled by pageScale, goes into bounds and originalBound, and borderWidth becomes the widest
     * stroke, mask or shape width times pageScale. When nothing can be measured, nothing changes.
     * Example: one stroke spanning (10, 10)-(60, 30) with width 3 and pageScale 2 gives bounds
     * (20, 20, 120, 60) and borderWidth 6.
     */
    fun updateBounds() {
        val list = selectedObjects
        var rectF: RectF? = null
        var maxStrokeWidth = 0.0f
        for (typedAnnotation in list) {
            val type = typedAnnotation.type
            val newWidth: Float
            if (type == AnnotationType.drawingBallPen.value || type == AnnotationType.drawingHighlighter.value) {
                val shape = typedAnnotation as? Shape ?: continue
                var rect = GeometryUtils.boundsOfPointList(shape.points)
                val degrees = GeometryUtils.radiansToDegrees(shape.rotate)
                if (degrees != 0.0f && shape.isHighlighterSquare) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (rectF != null) {
                        rect = GeometryUtils.unionRects(rectF, rect)
                    }
                } else if (rectF != null) {
                    rect = GeometryUtils.unionRects(rectF, rect)
                }
                newWidth = shape.strokeWidth
                rectF = rect
            } else if (type == AnnotationType.shape.value) {
                val drawingShape = typedAnnotation as? DrawingShape ?: continue
                // A lone drawn shape is boxed by its unturned points, or by curvePoints for a
                // curve, so its rotation is ignored here. In a group, a turned shape with sides
                // uses getShapeBounds, and any other turned shape has its box corners turned.
                if (list.size == 1) {
                    var rect = GeometryUtils.boundsOfPointList(drawingShape.points)
                    if (drawingShape.shapeType == ShapeType.curve.value) {
                        rect = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                    }
                    if (rectF != null) {
                        rect = GeometryUtils.unionRects(rectF, rect)
                    }
                    rectF = rect
                } else {
                    val boundsOfPointList = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                    if (drawingShape.rotation != 0.0) {
                        if (drawingShape.hasSides()) {
                            val shapeBounds = getShapeBounds(drawingShape)
                            if (rectF == null) {
                                rectF = shapeBounds
                            } else {
                                rectF.union(shapeBounds)
                            }
                        } else {
                            val degrees = GeometryUtils.radiansToDegrees(drawingShape.rotation)
                            val leftTop = PointF(boundsOfPointList.left, boundsOfPointList.top)
                            val rightTop = PointF(boundsOfPointList.right, boundsOfPointList.top)
                            val leftBottom = PointF(boundsOfPointList.left, boundsOfPointList.bottom)
                            val rightBottom = PointF(boundsOfPointList.right, boundsOfPointList.bottom)
                            val center = PointF(boundsOfPointList.centerX(), boundsOfPointList.centerY())
                            val rotatedRect = GeometryUtils.boundsOfPointFs(
                                listOf(
                                    GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                                    GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                                    GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                                    GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                                )
                            )
                            if (rectF == null) {
                                rectF = rotatedRect
                            } else {
                                rectF.union(rotatedRect)
                            }
                        }
                    } else {
                        var rect = GeometryUtils.boundsOfPointList(drawingShape.points)
                        if (drawingShape.shapeType == ShapeType.curve.value) {
                            rect = GeometryUtils.boundsOfPointList(drawingShape.curvePoints ?: drawingShape.points)
                        }
                        if (rectF != null) {
                            rect = GeometryUtils.unionRects(rectF, rect)
                        }
                        rectF = rect
                    }
                }
                newWidth = drawingShape.brushWidth
            } else if (type == AnnotationType.masking.value) {
                val shapeInformation = typedAnnotation as? ShapeInformation ?: continue
                var rect = GeometryUtils.boundsOfPointList(shapeInformation.points)
                val degrees = GeometryUtils.radiansToDegrees(shapeInformation.rotate)
                if (degrees != 0.0f && !shapeInformation.hasTwoPoints()) {
                    val leftTop = PointF(rect.left, rect.top)
                    val rightTop = PointF(rect.right, rect.top)
                    val leftBottom = PointF(rect.left, rect.bottom)
                    val rightBottom = PointF(rect.right, rect.bottom)
                    val center = PointF(rect.centerX(), rect.centerY())
                    rect = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (rectF != null) {
                        rect = GeometryUtils.unionRects(rectF, rect)
                    }
                } else if (rectF != null) {
                    rect = GeometryUtils.unionRects(rectF, rect)
                }
                newWidth = shapeInformation.strokeWidth
                rectF = rect
            } else if (type == AnnotationType.imageFile.value) {
                val croppedImageObject = typedAnnotation as? CroppedImageObject ?: continue
                var croppedFrame = croppedImageObject.croppedFrame
                val degrees = GeometryUtils.radiansToDegrees(croppedImageObject.rotation)
                if (degrees != 0.0f) {
                    val leftTop = PointF(croppedFrame.left, croppedFrame.top)
                    val rightTop = PointF(croppedFrame.right, croppedFrame.top)
                    val leftBottom = PointF(croppedFrame.left, croppedFrame.bottom)
                    val rightBottom = PointF(croppedFrame.right, croppedFrame.bottom)
                    val center = PointF(croppedFrame.centerX(), croppedFrame.centerY())
                    croppedFrame = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (rectF != null) {
                        rectF.union(croppedFrame)
                        continue
                    }
                } else if (rectF != null) {
                    rectF.union(croppedFrame)
                    continue
                }
                rectF = croppedFrame
                continue
            } else if (type == AnnotationType.textbox.value) {
                val textBox = typedAnnotation as? TextBox ?: continue
                var frame = textBox.frame.toRectF()
                val degrees = GeometryUtils.radiansToDegrees(textBox.rotation)
                if (degrees != 0.0f) {
                    val leftTop = PointF(frame.left, frame.top)
                    val rightTop = PointF(frame.right, frame.top)
                    val leftBottom = PointF(frame.left, frame.bottom)
                    val rightBottom = PointF(frame.right, frame.bottom)
                    val center = PointF(frame.centerX(), frame.centerY())
                    frame = GeometryUtils.boundsOfPointFs(
                        listOf(
                            GeometryUtils.rotatePoint(leftTop, center, degrees) ?: leftTop,
                            GeometryUtils.rotatePoint(rightTop, center, degrees) ?: rightTop,
                            GeometryUtils.rotatePoint(leftBottom, center, degrees) ?: leftBottom,
                            GeometryUtils.rotatePoint(rightBottom, center, degrees) ?: rightBottom
                        )
                    )
                    if (rectF != null) {
                        rectF.union(frame)
                        continue
                    }
                } else if (rectF != null) {
                    rectF.union(frame)
                    continue
                }
                rectF = frame
                continue
            } else {
                if (type != AnnotationType.stickyNote.value) {
                    continue
                }
                val stickyNote = typedAnnotation as? StickyNote ?: continue
                val frame2 = stickyNote.frame.toRectF()
                if (rectF != null) {
                    rectF.union(frame2)
                    continue
                }
                rectF = frame2
                continue
            }
            // Only the stroke, shape and mask branches reach this line, so only they can widen
            // borderWidth.
            maxStrokeWidth = Math.max(maxStrokeWidth, newWidth)
        }
        if (rectF != null) {
            val left = rectF.left * pageScale
            val top = rectF.top * pageScale
            val frameRect = RectF(left, top, rectF.width() * pageScale + left, rectF.height() * pageScale + top)
            // setFrameBound copies the rectangle, and newBounds is then replaced by another copy,
            // so bounds and initialBounds never share one RectF.
            val borderWidth = maxStrokeWidth * pageScale
            var newBounds = RectF(frameRect)
            if (rotation != 0.0f) {
                setFrameBound(newBounds)
                newBounds = RectF(frameRect)
            }
            bounds = newBounds
            this.originalBound = RectF(frameRect)
            this.borderWidth = borderWidth
        }
    }

    /**
     * Rescales every selected object from snapshot so that the group's box goes from
     * snapshot.bounds to newBound. handleType names the dragged handle, and pageOrg.width is the
     * value the stored coordinates are fractions of. Without a prior onTouchStart or a selectable
     * type, it returns with no change.
     */
    fun resize(handleType: HandleType, newBound: RectF, pageOrg: SizeF) {
        val snapshot = this.snapshot ?: return
        val startBounds = snapshot.bounds
        if (!hasSelectableObject()) {
            return
        }
        // Covers the edge handles and the two line-end handles. Only all-shape selections use it,
        // to keep the horizontal scale fixed for TOP and BOTTOM drags.
        val isSideHandle = handleType == HandleType.LEFT || handleType == HandleType.RIGHT ||
                handleType == HandleType.TOP || handleType == HandleType.BOTTOM ||
                handleType == HandleType.LINE_LEFT || handleType == HandleType.LINE_RIGHT
        val rect: RectF
        // Selections of shapes alone follow the dragged rectangle freely. Any other selection
        // keeps the start frame's aspect ratio on corner handles.
        if (isAllShapes) {
            rect = RectF(newBound)
        } else if (!isAllShapes) {
            val width = pageOrg.width
            rect = RectF(newBound)
            // A zero-height start frame gives infinity or NaN, and a ratio of 999 or more is left
            // unused, so such frames skip the corner adjustment.
            val aspectRatio = startBounds.width() / startBounds.height()
            // Corner handles keep the aspect ratio of the selection
            if (!aspectRatio.isNaN() && aspectRatio != 0.0f && aspectRatio < 999.0f) {
                // Each corner compares the width implied by the new height with the dragged width.
                // If the implied width is larger, the height is trimmed to fit the dragged width.
                // Otherwise the width is trimmed, but only while left stays at or above 0 and
                // right stays at or below pageOrg.width. Example: a 200 by 100 start frame with
                // RIGHTBOTTOM dragged to (0, 0, 100, 100) gives bottom 0 + 100 / 2 = 50.
                when (handleType) {
                    HandleType.LEFTTOP -> {
                        val scaledWidth = rect.height() * aspectRatio
                        val scaledHeight = rect.width() / aspectRatio
                        val newLeft = rect.right - scaledWidth
                        val newTop = rect.bottom - scaledHeight
                        if (newLeft < rect.left) {
                            rect.top = newTop
                        } else if (newLeft >= 0.0f) {
                            rect.left = newLeft
                        }
                    }
                    HandleType.RIGHTTOP -> {
                        val scaledWidth = rect.height() * aspectRatio
                        val scaledHeight = rect.width() / aspectRatio
                        val newRight = rect.left + scaledWidth
                        val newTop = rect.bottom - scaledHeight
                        if (newRight > rect.right) {
                            rect.top = newTop
                        } else if (newRight <= width) {
                            rect.right = newRight
                        }
                    }
                    HandleType.LEFTBOTTOM -> {
                        val scaledWidth = rect.height() * aspectRatio
                        val scaledHeight = rect.width() / aspectRatio
                        val newLeft = rect.right - scaledWidth
                        val newBottom = rect.top + scaledHeight
                        if (newLeft < rect.left) {
                            rect.bottom = newBottom
                        } else if (newLeft >= 0.0f) {
                            rect.left = newLeft
                        }
                    }
                    HandleType.RIGHTBOTTOM -> {
                        val scaledWidth = rect.height() * aspectRatio
                        val scaledHeight = rect.width() / aspectRatio
                        val newRight = rect.left + scaledWidth
                        val newBottom = rect.top + scaledHeight
                        if (newRight > rect.right) {
                            rect.bottom = newBottom
                        } else if (newRight <= width) {
                            rect.right = newRight
                        }
                    }
                    else -> {
                    }
                }
            }
        } else {
            rect = RectF(newBound)
        }
        // These are the ratios of the final rectangle to the start frame. For all-shape
        // selections, TOP and BOTTOM drags keep x at 1, so only the height changes.
        var scaleRatioX = rect.width() / startBounds.width()
        var scaleRatioY = rect.height() / startBounds.height()
        if (isAllShapes) {
            if (isSideHandle && handleType != HandleType.LEFT && handleType != HandleType.RIGHT &&
                handleType != HandleType.LINE_LEFT && handleType != HandleType.LINE_RIGHT) {
                scaleRatioX = 1.0f
            }
        } else {
            // Other selections need usable ratios. If the larger one is NaN, zero, or 999 and up,
            // both axes take the smaller one; if that is unusable too, the method returns.
            // Example: a vertical line's start frame has width 0, so scaleRatioX is infinity or
            // NaN and both axes take scaleRatioY.
            val smallerRatio: Float
            val largerRatio: Float
            if (scaleRatioX > scaleRatioY || scaleRatioX.isNaN()) {
                smallerRatio = scaleRatioY
                largerRatio = scaleRatioX
            } else {
                smallerRatio = scaleRatioX
                largerRatio = scaleRatioY
            }
            if (largerRatio.isNaN() || largerRatio == 0.0f || largerRatio >= 999.0f) {
                if (smallerRatio.isNaN() || smallerRatio == 0.0f || smallerRatio >= 999.0f) {
                    return
                }
                scaleRatioX = smallerRatio
                scaleRatioY = scaleRatioX
            }
        }
        // Shift of the top-left corner from the start, added to every object after it is scaled
        // about the start top-left.
        val offset = PointF(rect.left - startBounds.left, rect.top - startBounds.top)
        // A turned selection's objects are turned about its frame's centre: where the kept aspect
        // leaves them short of the frame, they go where that turn takes them, inside the frame.
        GeometryUtils.rotatePoint(PointF(rect.centerX(), rect.centerY()), PointF(newBound.centerX(), newBound.centerY()), rotationDegrees())
            ?.let { offset.offset(it.x - rect.centerX(), it.y - rect.centerY()) }
        val origin = PointF(startBounds.left, startBounds.top)
        val list = selectedObjects
        // A selection whose points lie on a single horizontal or vertical line
        val isFlatLine: Boolean
        // Only selections of one or two objects are tested. Their combined point box counts as
        // empty under RectF.isEmpty when it has zero width or zero height. Example: points (10, 5)
        // and (40, 5) give height 0, so the selection is flat. Images and text boxes add nothing
        // to this box.
        if (list.size < 3) {
            var unionRect: RectF? = null
            for (typedAnnotation in list) {
                val shape = typedAnnotation as? Shape
                if (shape != null) {
                    val pointsRect = GeometryUtils.boundsOfPointList(shape.points)
                    unionRect = if (unionRect != null) GeometryUtils.unionRects(unionRect, pointsRect) else pointsRect
                }
                val shapeInformation = typedAnnotation as? ShapeInformation
                if (shapeInformation != null) {
                    val pointsRect = GeometryUtils.boundsOfPointList(shapeInformation.points)
                    unionRect = if (unionRect != null) GeometryUtils.unionRects(unionRect, pointsRect) else pointsRect
                }
                val drawingShape = typedAnnotation as? DrawingShape
                if (drawingShape != null) {
                    val pointsRect = GeometryUtils.boundsOfPointList(drawingShape.points)
                    unionRect = if (unionRect != null) GeometryUtils.unionRects(unionRect, pointsRect) else pointsRect
                }
            }
            isFlatLine = unionRect != null && unionRect.isEmpty()
        } else {
            isFlatLine = false
        }
        // Holds the stroke, shape and mask entries; images and text boxes are read from eraseMap
        // and shapeMap below.
        val strokeMap = snapshot.strokeMap
        // Each selected object is rescaled along its line in the flat-line case, and the method
        // returns afterwards when the selection holds only strokes, shapes and masks.
        if (isFlatLine) {
            for (item in list) {
                val shape = item as? Shape
                if (shape != null) {
                    val pointsRect = GeometryUtils.boundsOfPointList(shape.points)
                    if (pointsRect.isEmpty()) {
                        // A zero-height box counts as horizontal, so only x is rescaled and each y
                        // is kept from the snapshot. Otherwise only y is rescaled and each x is
                        // kept.
                        val isHorizontal = pointsRect.height() == 0.0f
                        val shapeSnapshot = strokeMap.getOrDefault(shape.key, null)
                        if (shapeSnapshot != null) {
                            val snapshotOrigin = shapeSnapshot.origin
                            // Stored coordinates are fractions of pageOrg.width on both axes.
                            // Example: width 1000, stored origin (0.1, 0.2), start top-left (100,
                            // 200), ratios 2 and offset (50, 0) make newOrigin (150, 200), then
                            // (0.15, 0.2). A stored point (0.3, 0.2) then maps to (0.2 × 2 + 0.15,
                            // 0.2) = (0.55, 0.2).
                            val originX = pageOrg.width * snapshotOrigin.x - origin.x
                            val originY = pageOrg.width * snapshotOrigin.y - origin.y
                            val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                            newOrigin.offset(offset.x, offset.y)
                            newOrigin.x /= pageOrg.width
                            newOrigin.y /= pageOrg.width
                            val newPoints = ArrayList<StrokePoint>()
                            for (strokePoint in shapeSnapshot.points) {
                                val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                                val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                                if (isHorizontal) {
                                    newPoints.add(StrokePoint(newX, strokePoint.y, strokePoint.width))
                                    continue
                                }
                                newPoints.add(StrokePoint(strokePoint.x, newY, strokePoint.width))
                            }
                            shape.points = newPoints
                            // updateBounds runs after each flat object, refreshing bounds,
                            // originalBound and borderWidth from the new points.
                            updateBounds()
                            continue
                        }
                    }
                } else {
                    val drawingShape = item as? DrawingShape
                    if (drawingShape != null) {
                        val pointsRect = GeometryUtils.boundsOfPointList(drawingShape.points)
                        if (pointsRect.isEmpty()) {
                            val isHorizontal = pointsRect.height() == 0.0f
                            val shapeSnapshot = strokeMap.getOrDefault(drawingShape.key, null)
                            if (shapeSnapshot != null) {
                                val snapshotOrigin = shapeSnapshot.origin
                                val originX = pageOrg.width * snapshotOrigin.x - origin.x
                                val originY = pageOrg.width * snapshotOrigin.y - origin.y
                                val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                                newOrigin.offset(offset.x, offset.y)
                                newOrigin.x /= pageOrg.width
                                newOrigin.y /= pageOrg.width
                                val newPoints = ArrayList<StrokePoint>()
                                val newControls = ArrayList<PointF>()
                                for (strokePoint in shapeSnapshot.points) {
                                    val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                                    val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                                    if (isHorizontal) {
                                        newPoints.add(StrokePoint(newX, strokePoint.y, strokePoint.width))
                                        continue
                                    }
                                    newPoints.add(StrokePoint(strokePoint.x, newY, strokePoint.width))
                                }
                                // A curve's control points get the same single-axis rescaling as
                                // its points.
                                for (segmentPoint in shapeSnapshot.segments) {
                                    val newX = (segmentPoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                                    val newY = (segmentPoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                                    if (isHorizontal) {
                                        newControls.add(PointF(newX, segmentPoint.y))
                                        continue
                                    }
                                    newControls.add(PointF(segmentPoint.x, newY))
                                }
                                setShapePoints(drawingShape, newPoints, newControls)
                                updateBounds()
                                continue
                            }
                        }
                    }
                    val shapeInformation = item as? ShapeInformation
                    if (shapeInformation != null) {
                        val pointsRect = GeometryUtils.boundsOfPointList(shapeInformation.points)
                        if (pointsRect.isEmpty()) {
                            val isHorizontal = pointsRect.height() == 0.0f
                            val shapeSnapshot = strokeMap.getOrDefault(shapeInformation.key, null)
                            if (shapeSnapshot != null) {
                                val snapshotOrigin = shapeSnapshot.origin
                                val originX = pageOrg.width * snapshotOrigin.x - origin.x
                                val originY = pageOrg.width * snapshotOrigin.y - origin.y
                                val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                                newOrigin.offset(offset.x, offset.y)
                                newOrigin.x /= pageOrg.width
                                newOrigin.y /= pageOrg.width
                                val newPoints = ArrayList<StrokePoint>()
                                for (strokePoint in shapeSnapshot.points) {
                                    val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                                    val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                                    if (isHorizontal) {
                                        newPoints.add(StrokePoint(newX, strokePoint.y, strokePoint.width))
                                        continue
                                    }
                                    newPoints.add(StrokePoint(strokePoint.x, newY, strokePoint.width))
                                }
                                shapeInformation.points = newPoints
                                updateBounds()
                                continue
                            }
                        }
                    }
                }
            }
            // If the selection holds any image or text box, the method goes on. The loop below
            // then rescales every object on both axes from the same snapshot, replacing the
            // single-axis result.
            if (list.all { it is Shape || it is DrawingShape || it is ShapeInformation }) return
        }
        // Every object is rebuilt from its snapshot entry with the same origin-and-ratio formula.
        // Objects with no entry are left where they are.
        for (typedAnnotation in list) {
            val shape = typedAnnotation as? Shape
            if (shape != null) {
                val shapeSnapshot = strokeMap.getOrDefault(shape.key, null) ?: continue
                val snapshotOrigin = shapeSnapshot.origin
                val originX = pageOrg.width * snapshotOrigin.x - origin.x
                val originY = pageOrg.width * snapshotOrigin.y - origin.y
                val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                newOrigin.offset(offset.x, offset.y)
                newOrigin.x /= pageOrg.width
                newOrigin.y /= pageOrg.width
                val newPoints = ArrayList<StrokePoint>()
                for (strokePoint in shapeSnapshot.points) {
                    val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                    val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                    newPoints.add(StrokePoint(newX, newY, strokePoint.width))
                }
                shape.points = newPoints
            }
            val drawingShape = typedAnnotation as? DrawingShape
            if (drawingShape == null) {
                val shapeInformation = typedAnnotation as? ShapeInformation
                if (shapeInformation != null) {
                    val shapeSnapshot = strokeMap.getOrDefault(shapeInformation.key, null) ?: continue
                    val snapshotOrigin = shapeSnapshot.origin
                    val originX = pageOrg.width * snapshotOrigin.x - origin.x
                    val originY = pageOrg.width * snapshotOrigin.y - origin.y
                    val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                    newOrigin.offset(offset.x, offset.y)
                    newOrigin.x /= pageOrg.width
                    newOrigin.y /= pageOrg.width
                    val newPoints = ArrayList<StrokePoint>()
                    for (strokePoint in shapeSnapshot.points) {
                        val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                        val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                        newPoints.add(StrokePoint(newX, newY, strokePoint.width))
                    }
                    shapeInformation.points = newPoints
                }
                val croppedImageObject = typedAnnotation as? CroppedImageObject
                if (croppedImageObject != null) {
                    // An image's stored frame is scaled like a point set: frame.x and frame.y act
                    // as the origin, the four edges are scaled from it, and updateFrame writes the
                    // result.
                    val imageObject = snapshot.eraseMap.getOrDefault(croppedImageObject.key, null) ?: continue
                    val frame = imageObject.frame
                    val frameX = pageOrg.width * frame.x - origin.x
                    val frameY = pageOrg.width * frame.y - origin.y
                    val newOrigin = PointF(frameX * scaleRatioX + origin.x, frameY * scaleRatioY + origin.y)
                    newOrigin.offset(offset.x, offset.y)
                    newOrigin.x /= pageOrg.width
                    newOrigin.y /= pageOrg.width
                    val frameRect = frame.toRectF()
                    val newLeft = (frameRect.left - frame.x) * scaleRatioX + newOrigin.x
                    val newTop = (frameRect.top - frame.y) * scaleRatioY + newOrigin.y
                    val newRight = (frameRect.right - frame.x) * scaleRatioX + newOrigin.x
                    val newBottom = (frameRect.bottom - frame.y) * scaleRatioY + newOrigin.y
                    croppedImageObject.updateFrame(RectF(newLeft, newTop, newRight, newBottom))
                }
                val textBox = typedAnnotation as? TextBox
                if (textBox != null) {
                    // Text boxes are resized only when the snapshot holds their frame.
                    // Both onTouchStart and onTouchEnd record text boxes.
                    val textBoxObject = snapshot.shapeMap.getOrDefault(textBox.key, null)
                    if (textBoxObject != null) {
                        // A text box entry that has no frame is left unscaled.
                        val frame = textBoxObject.frame
                        if (frame != null) {
                            val frameX = pageOrg.width * frame.x - origin.x
                            val frameY = pageOrg.width * frame.y - origin.y
                            val newOrigin = PointF(frameX * scaleRatioX + origin.x, frameY * scaleRatioY + origin.y)
                            newOrigin.offset(offset.x, offset.y)
                            newOrigin.x /= pageOrg.width
                            newOrigin.y /= pageOrg.width
                            val frameRect = frame.toRectF()
                            val newLeft = (frameRect.left - frame.x) * scaleRatioX + newOrigin.x
                            val newTop = (frameRect.top - frame.y) * scaleRatioY + newOrigin.y
                            val newRight = (frameRect.right - frame.x) * scaleRatioX + newOrigin.x
                            val newBottom = (frameRect.bottom - frame.y) * scaleRatioY + newOrigin.y
                            textBox.updateFrame(RectF(newLeft, newTop, newRight, newBottom))
                        }
                    }
                }
            } else {
                // Points and control points are rescaled together, and setShapePoints decides
                // whether the controls are kept.
                val shapeSnapshot = strokeMap.getOrDefault(drawingShape.key, null)
                if (shapeSnapshot != null) {
                    val snapshotOrigin = shapeSnapshot.origin
                    val originX = pageOrg.width * snapshotOrigin.x - origin.x
                    val originY = pageOrg.width * snapshotOrigin.y - origin.y
                    val newOrigin = PointF(originX * scaleRatioX + origin.x, originY * scaleRatioY + origin.y)
                    newOrigin.offset(offset.x, offset.y)
                    newOrigin.x /= pageOrg.width
                    newOrigin.y /= pageOrg.width
                    val newPoints = ArrayList<StrokePoint>()
                    val newControls = ArrayList<PointF>()
                    for (strokePoint in shapeSnapshot.points) {
                        val newX = (strokePoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                        val newY = (strokePoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                        newPoints.add(StrokePoint(newX, newY, strokePoint.width))
                    }
                    for (segmentPoint in shapeSnapshot.segments) {
                        val newX = (segmentPoint.x - snapshotOrigin.x) * scaleRatioX + newOrigin.x
                        val newY = (segmentPoint.y - snapshotOrigin.y) * scaleRatioY + newOrigin.y
                        newControls.add(PointF(newX, newY))
                    }
                    setShapePoints(drawingShape, newPoints, newControls)
                }
            }
        }
        // A lone unrotated object gets a frame measured from its new points. Rotated or
        // multi-object selections store newBound as given in bounds, originalBound and
        // initialBounds, even when corners were trimmed to keep the aspect ratio.
        if (!isRotated && selectedObjects.size <= 1) {
            updateBounds()
        } else {
            setFrameBound(RectF(newBound))
            bounds = RectF(newBound)
            originalBound = RectF(newBound)
        }
    }

    /**
     * Stores a copy, so later changes to the argument do not move initialBounds.
     */
    fun setFrameBound(bound: RectF) {
        initialBounds = RectF(bound)
    }

    /**
     * Changing mode alone can flip isRotated, and with it the rectangle that every frame getter
     * returns.
     */
    fun updateMode(mode: SelectionMode) {
        this.mode = mode
    }

    /**
     * Gives the first selected DrawingShape a single control point and stops there. Other drawn
     * shapes are left unchanged, and nothing happens when there is none.
     */
    fun setControlPoint(contolPoint: PointF) {
        for (typedAnnotation in selectedObjects) {
            if (typedAnnotation is DrawingShape) {
                val drawingShape: DrawingShape = typedAnnotation
                drawingShape.replaceControlPoints(arrayListOf(contolPoint))
                return
            }
        }
    }

    /**
     * The previous record is cleared first, so resize does nothing when the selection has no
     * selectable type. The new record copies bounds, each object's origin and points, curve
     * controls, polygon side counts, and image and text box frames.
     */
    override fun onTouchStart() {
        snapshot = null
        if (!hasSelectableObject()) {
            return
        }
        // The start snapshot records strokes, shapes, masks, images and text boxes, but not
        // rotations.
        val shapeData = ShapeData()
        shapeData.bounds = RectF(bounds)
        // Strokes end with continue. Other objects go through every later check, so an object
        // matching several classes is recorded in each matching map.
        for (typedAnnotation in selectedObjects) {
            val shape = typedAnnotation as? Shape
            val strokeMap = shapeData.strokeMap
            if (shape != null) {
                val key = String(shape.key.toCharArray())
                val topLeft = shape.topLeft
                val shapeSnapshot = ShapeData.ShapeSnapshot()
                shapeSnapshot.origin = PointF(topLeft.x, topLeft.y)
                for (strokePoint in shape.points) {
                    shapeSnapshot.points.add(StrokePoint(strokePoint.x, strokePoint.y, strokePoint.width))
                }
                strokeMap.put(key, shapeSnapshot)
                continue
            }
            val drawingShape = typedAnnotation as? DrawingShape
            if (drawingShape != null) {
                val key2 = String(drawingShape.key.toCharArray())
                val topLeft2 = drawingShape.topLeft
                val shapeSnapshot2 = ShapeData.ShapeSnapshot()
                shapeSnapshot2.origin = PointF(topLeft2.x, topLeft2.y)
                if (drawingShape.isCurve) {
                    shapeSnapshot2.segments.addAll(drawingShape.controlPoints)
                    for (strokePoint2 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint2.x, strokePoint2.y, strokePoint2.width))
                    }
                } else if (drawingShape.shapeType == ShapeType.polygon.value) {
                    for (strokePoint3 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint3.x, strokePoint3.y, strokePoint3.width))
                    }
                    shapeSnapshot2.pointCount = drawingShape.sides ?: drawingShape.defaultSideCount
                } else {
                    for (strokePoint4 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint4.x, strokePoint4.y, strokePoint4.width))
                    }
                }
                shapeSnapshot2.shapeType = drawingShape.shapeType
                strokeMap.put(key2, shapeSnapshot2)
            }
            val shapeInformation2 = typedAnnotation as? ShapeInformation
            if (shapeInformation2 != null) {
                val key3 = String(shapeInformation2.key.toCharArray())
                val minPoint = shapeInformation2.minPoint
                val shapeSnapshot3 = ShapeData.ShapeSnapshot()
                shapeSnapshot3.origin = PointF(minPoint.x, minPoint.y)
                for (strokePoint5 in shapeInformation2.points) {
                    shapeSnapshot3.points.add(StrokePoint(strokePoint5.x, strokePoint5.y, strokePoint5.width))
                }
                strokeMap.put(key3, shapeSnapshot3)
            }
            val croppedImageObject = typedAnnotation as? CroppedImageObject
            if (croppedImageObject != null) {
                val key4 = String(croppedImageObject.key.toCharArray())
                shapeData.eraseMap.put(
                    key4,
                    ImageObject(croppedImageObject.key, croppedImageObject.frame, croppedImageObject.cropBox, croppedImageObject.rotation)
                )
            }
            val textBox = typedAnnotation as? TextBox
            if (textBox != null) {
                val key5 = String(textBox.key.toCharArray())
                shapeData.shapeMap.put(
                    key5,
                    TextBoxObject(textBox.key, textBox.frame, textBox.paragraphs, textBox.text, textBox.rotation)
                )
            }
        }
        snapshot = shapeData
    }

    /**
     * Records the finished state as the base for the next gesture: initialBounds takes the current
     * bounds, and snapshot is rebuilt from the moved objects, including the rotate values of
     * highlighter squares and masks. With no selectable type, snapshot is cleared instead.
     */
    override fun onTouchEnd() {
        if (!hasSelectableObject()) {
            snapshot = null
            return
        }
        val shapeData = ShapeData()
        snapshot = null
        shapeData.bounds = bounds
        setFrameBound(bounds)
        for (typedAnnotation in selectedObjects) {
            val shape = typedAnnotation as? Shape
            val strokeMap = shapeData.strokeMap
            if (shape != null) {
                val key = String(shape.key.toCharArray())
                val topLeft = shape.topLeft
                val shapeSnapshot = ShapeData.ShapeSnapshot()
                shapeSnapshot.origin = PointF(topLeft.x, topLeft.y)
                for (strokePoint in shape.points) {
                    shapeSnapshot.points.add(StrokePoint(strokePoint.x, strokePoint.y, strokePoint.width))
                }
                if (shape.isHighlighterSquare) {
                    shapeSnapshot.strokeWidth = shape.rotate
                }
                strokeMap.put(key, shapeSnapshot)
                continue
            }
            val drawingShape = typedAnnotation as? DrawingShape
            if (drawingShape != null) {
                val key2 = String(drawingShape.key.toCharArray())
                val topLeft2 = drawingShape.topLeft
                val shapeSnapshot2 = ShapeData.ShapeSnapshot()
                shapeSnapshot2.origin = PointF(topLeft2.x, topLeft2.y)
                if (drawingShape.isCurve) {
                    shapeSnapshot2.segments.addAll(drawingShape.controlPoints)
                    for (strokePoint2 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint2.x, strokePoint2.y, strokePoint2.width))
                    }
                } else if (drawingShape.shapeType == ShapeType.polygon.value) {
                    for (strokePoint3 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint3.x, strokePoint3.y, strokePoint3.width))
                    }
                    shapeSnapshot2.pointCount = drawingShape.sides ?: drawingShape.defaultSideCount
                } else {
                    for (strokePoint4 in drawingShape.points) {
                        shapeSnapshot2.points.add(StrokePoint(strokePoint4.x, strokePoint4.y, strokePoint4.width))
                    }
                }
                shapeSnapshot2.shapeType = drawingShape.shapeType
                strokeMap.put(key2, shapeSnapshot2)
            }
            val shapeInformation2 = typedAnnotation as? ShapeInformation
            if (shapeInformation2 != null) {
                val key3 = String(shapeInformation2.key.toCharArray())
                val minPoint = shapeInformation2.minPoint
                val shapeSnapshot3 = ShapeData.ShapeSnapshot()
                shapeSnapshot3.origin = PointF(minPoint.x, minPoint.y)
                for (strokePoint5 in shapeInformation2.points) {
                    shapeSnapshot3.points.add(StrokePoint(strokePoint5.x, strokePoint5.y, strokePoint5.width))
                }
                shapeSnapshot3.strokeWidth = shapeInformation2.rotate
                strokeMap.put(key3, shapeSnapshot3)
            }
            val croppedImageObject = typedAnnotation as? CroppedImageObject
            if (croppedImageObject != null) {
                val key4 = String(croppedImageObject.key.toCharArray())
                shapeData.eraseMap.put(
                    key4,
                    ImageObject(croppedImageObject.key, croppedImageObject.frame, croppedImageObject.cropBox, croppedImageObject.rotation)
                )
            }
            val textBox = typedAnnotation as? TextBox
            if (textBox != null) {
                val key5 = String(textBox.key.toCharArray())
                shapeData.shapeMap.put(
                    key5,
                    TextBoxObject(textBox.key, textBox.frame, textBox.paragraphs, textBox.text, textBox.rotation)
                )
            }
        }
        snapshot = shapeData
    }

    /** The layout of the selected objects when the transform started (taken on touch start). */
    val initialState: ShapeData? get() = snapshot

    /** The layout of the selected objects now, for the transform's undo record. */
    fun getCurrentState(): ShapeData = createSnapshot()

    /**
     * Another name for selectedObjects; each call builds a new filtered list.
     */
    fun getObjects(): ArrayList<TypedAnnotation> = selectedObjects

    /** The transform from the bounds at touch start to the bounds now. */
    val transform: Matrix
        get() = Matrix().apply {
            // FILL scales each axis separately. Example: start (0, 0, 100, 50) and now (10, 10,
            // 210, 110) give a scale of 2 by 2 and a translation of (10, 10). Before any touch, it
            // maps from originalBound.
            setRectToRect(snapshot?.bounds ?: originalBound, bounds, Matrix.ScaleToFit.FILL)
        }

    /** The transform last made the objects' own, by [applyTransform]. */
    var appliedTransform: Matrix = Matrix()

    /** Makes the finished transform the objects' base state: the next one measures from here. */
    fun applyTransform() {
        // onTouchEnd sets the snapshot bounds to the current bounds, so transform gives no scale
        // or move until the bounds change again.
        onTouchEnd()
    }

    /**
     * The turn of the rotate gesture under way, about the centre of the bounds: from [startAngle]
     * (where the last gesture ended) to the selection's [rotation]. Points turned by it at the
     * gesture's end are not turned twice by the next gesture.
     */
    fun getRotation(): Matrix = Matrix().apply {
        // rotation and startAngle are in radians. Example: rotation 0.5π and startAngle 0 give a
        // 90 degree turn about the centre of bounds.
        setRotate(Math.toDegrees((rotation - startAngle).toDouble()).toFloat(), bounds.centerX(), bounds.centerY())
    }

    /** The bounds scaled by [scale] and turned by the selection's rotation. */
    fun getTransformedBounds(scale: Float): RectF {
        val rect = RectF(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale)
        // mapRect returns the axis-aligned box of the turned rectangle. Example: bounds (0, 0,
        // 100, 50), scale 1 and rotation π/2 give (25, −25, 75, 75).
        Matrix().apply { setRotate(Math.toDegrees(rotation.toDouble()).toFloat(), rect.centerX(), rect.centerY()) }.mapRect(rect)
        return rect
    }

    // Forms the writing fragment calls.

    fun selectedObjects(): ArrayList<TypedAnnotation> = selectedObjects

    /** The bounds scaled by [scaleFactor] ([scaledBounds]). */
    fun getScaledBounds(scaleFactor: Float): RectF = scaledBounds(scaleFactor)

    @JvmName("applyMode")
    fun setMode(mode: SelectionMode) = updateMode(mode)

    /** The selection's frame. */
    var bound: RectF
        get() = bounds
        set(value) {
            bounds = value
        }

    /** The frame before the gesture. */
    val initialBound: RectF get() = initialBounds

    /** A single straight line is resized by its two end handles. */
    fun hasLineHandles(): Boolean =
        (selectedObjects.singleOrNull() as? DrawingShape)?.isStraightLine() == true ||
            (selectedObjects.singleOrNull() as? Shape)?.isLine == true

    /** Edge handles are offered for anything but a single line. */
    fun hasSideHandles(): Boolean = !hasLineHandles()

    /**
     * The pen width chosen for the whole selection ([strokeWidth], on the 768-wide reference
     * page), read by the writing fragment's selection sticker; null keeps each stroke's own.
     */
    val highlightLineWidth: Float? get() = strokeWidth?.toFloat()
}
