/*
 * Converts a PDFium shape annotation into a DrawingShape in page-width-normalised view
 * coordinates. toShape maps the annotation rectangle and vertices into view space and reads the
 * app's Belvirix keys for type, frame and rotation. It takes colours first from the annotation and
 * then from its winding-fill path objects, and picks a shape constructor. It then fills the
 * shape's points according to the shape type. isFlipped is its helper for deciding which stored
 * frame corner becomes the first point, using the order of the first two vertices.
 */
package annotation2

import android.graphics.Color
import android.graphics.RectF
import annotation.DrawingShape
import app.drawing.model.AnnotationType
import app.drawing.model.ShapeType
import app.drawing2.PageRect
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import geometry.radiansToDegrees
import geometry.rotatePoint

/**
 * Stateless converter: every value lives in locals of toShape, so calls share nothing.
 */
object ShapeAnnotationConverter {

    /**
     * Returns null only when the annotation rectangle cannot be mapped into the view; it throws
     * IllegalArgumentException for a polygon that has neither a stored frame nor any converted
     * vertices.
     */
    fun toShape(
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation
    ): DrawingShape? {
        val annotationFrame = Rect(0f, 0f, 0f, 0f)
        annotation.getRect(annotationFrame)
        // The view rectangle is used later only as the rotation centre for isFlipped, but a failed
        // conversion still aborts the whole conversion.
        val drawingLineRect =
            TransformationHelper.convertPDFRectToViewRect(annotationFrame, pageInfo, viewBounds)
                ?: return null

        // Every emitted coordinate and the pressure are divided by this value, so output is
        // relative to page width; for example, width 600 turns view x 300 into 0.5. A zero width
        // falls back to 1 so the divisions stay finite.
        val scale = pageInfo.width.takeIf { it != 0F } ?: 1F

        var drawingLineWidth: Float = annotation.getLineWidth()
        var drawingType: AnnotationType = AnnotationType.shape
        var drawingShapeType: Int = ShapeType.polygon.value
        var drawingRotateAngleRadian: Double = 0.0
        val drawingFrame = RectF(0f, 0f, 0f, 0f)

        // A BelvirixType key marks annotations written by this app. Only those keep their stored
        // shape type, frame and rotation; for all others the shape is rebuilt as a freeform
        // polygon.
        var isSavedByApp = false
        if (annotation.hasKey("BelvirixType")) {
            isSavedByApp = true

            // The shape type is read even when the annotation type turns out to be invalid, and it
            // decides the branch taken further down.
            val typeValue = annotation.getNumberValue("BelvirixType").toInt()
            drawingShapeType = annotation.getIntValue("BelvirixShapeType")
            try {
                drawingType = AnnotationType.fromValue(typeValue)
            } catch (e: Exception) {
                // Keeps the default annotation type on an invalid value
            }

            // The stored frame string is multiplied by scale here, and the points are divided by
            // scale again later, so a frame of 0.1..0.5 on a 600-wide page comes back out as
            // 0.1..0.5. An unparsable frame leaves drawingFrame empty, which selects the
            // rebuild-from-vertices paths below.
            if (annotation.hasKey("BelvirixFrame")) {
                val frameFromString =
                    annotation.getStringValue("BelvirixFrame")?.let { str ->
                        PageRect.RectParser.parse(str)?.toRectF()
                    }
                if (frameFromString != null)
                    drawingFrame.set(
                        frameFromString.left * scale,
                        frameFromString.top * scale,
                        frameFromString.right * scale,
                        frameFromString.bottom * scale,
                    )
            }
            // Rotation is stored in radians; it stays 0.0 when absent, which isFlipped and the
            // rectangle branch treat as unrotated.
            if (annotation.hasKey("BelvirixRotate")) {
                drawingRotateAngleRadian =
                    annotation.getNumberValue("BelvirixRotate").toDouble()
            }
        }

        // Defaults are opaque black stroke and transparent fill; the annotation's own colour
        // entries override them, and path objects can override them again below.
        var drawingColor: Int = Color.argb(255, 0, 0, 0)
        var drawingFillColor: Int = Color.TRANSPARENT;
        val color = annotation.getColor(PdfAnnotationColorTypes.Color)
        val interiorColor = annotation.getColor(PdfAnnotationColorTypes.InteriorColor)
        if (color != null)
            drawingColor = Color.argb(color.a, color.r, color.g, color.b)
        if (interiorColor != null)
            drawingFillColor =
                Color.argb(interiorColor.a, interiorColor.r, interiorColor.g, interiorColor.b)

        val drawingPoints = ArrayList<android.graphics.PointF>()

        // Each vertex is mapped into view coordinates; vertices that fail to convert are dropped.
        val vertices = annotation.getVertices()
        if (vertices != null) {
            for (index in vertices.indices) {
                val dvPoint =
                    TransformationHelper.convertPDFPointToViewPoint(
                        Point(vertices[index].x, vertices[index].y),
                        pageInfo, viewBounds
                    )
                // The final vertex is never added, so n vertices give at most n - 1 points; that
                // count is what the constructors receive.
                if (dvPoint != null && vertices.size - 1 != index)
                    drawingPoints.add(android.graphics.PointF(dvPoint.x, dvPoint.y))
            }
        }

        // Objects are visited in order and later ones overwrite earlier results, so the last
        // matching path object decides the line width and colours.
        for (aIndex in 0 until annotation.getObjectCount()) {
            val pageObject = annotation.getObject(aIndex)
            val pathObject = pageObject as? PdfPathObject
            if (pathObject == null)  continue

            // Winding-fill paths supply line width, stroke and fill colour (each colour only if
            // present). Any other path object clears the fill to transparent, even after an
            // earlier path has set it.
            if (pathObject.getFillMode() == PdfFillModes.WINDING) {
                drawingLineWidth = pathObject.strokeWidth

                val pColor = pathObject.strokeColor
                if (pColor != null)
                    drawingColor = Color.argb(pColor.a, pColor.r, pColor.g, pColor.b)
                val fillColor = pathObject.fillColor
                if (fillColor != null) {
                    drawingFillColor =
                        Color.argb(fillColor.a, fillColor.r, fillColor.g, fillColor.b)
                }
            } else {
                drawingFillColor = Color.TRANSPARENT
            }
        }
        // Three cases: foreign annotations become freeform polygons with the point count, app
        // shapes of other types keep their saved type and get the point count, and app freeform
        // polygons use the constructor without a count.
        val drawingShape: DrawingShape = if (!isSavedByApp) {
            drawingShapeType = ShapeType.freeformpolygon.value
            DrawingShape(
                AnnotationType.shape,
                ShapeType.fromValue(drawingShapeType),
                drawingColor,
                drawingFillColor, drawingPoints.size, drawingRotateAngleRadian
            )
        } else if (drawingShapeType != ShapeType.freeformpolygon.value) {
            DrawingShape(
                drawingType, ShapeType.fromValue(drawingShapeType),
                drawingColor, drawingFillColor, drawingPoints.size, drawingRotateAngleRadian
            )
        } else
            DrawingShape(
                drawingType, ShapeType.fromValue(drawingShapeType),
                drawingColor, drawingFillColor, drawingRotateAngleRadian
            )
        // Line width is normalised like the coordinates: width 3 on a 600-wide page gives pressure
        // 0.005, and every point emitted below carries it.
        val pressure: Float = drawingLineWidth / scale
        // Clearing leaves only the points added below, whatever the constructor put there.
        drawingShape.points.clear()

        // Polygon, isosceles triangle and rectangle are stored as two corner points (start and end
        // of a bounding box). Any other type keeps all its vertices.
        when (drawingShapeType) {
            ShapeType.polygon.value -> {
                // Without a stored frame, the box is rebuilt from the vertices. It is centred on
                // their mean and extends by the largest distance from that mean on each axis. For
                // example, (0,0),(4,0),(4,2) give centre (2.67,0.67) and half sizes 2.67 and 1.33,
                // so the corners are (0,-0.67) and (5.33,2).
                if (drawingFrame.isEmpty()) {
                    if (drawingPoints.isEmpty())
                        throw IllegalArgumentException("Points list cannot be empty")
                    val centerX = drawingPoints.map { it.x }.average().toFloat()
                    val centerY = drawingPoints.map { it.y }.average().toFloat()

                    val halfCircumScribingRectWidth =
                        drawingPoints.map { Math.abs(it.x - centerX) }.maxOrNull() ?: 0f
                    val halfCircumScribingRectHeight =
                        drawingPoints.map { Math.abs(it.y - centerY) }.maxOrNull() ?: 0f

                    val regeneratedDrawingFrameRight: Float =
                        centerX + halfCircumScribingRectWidth
                    val regeneratedDrawingFrameBottom: Float =
                        centerY + halfCircumScribingRectHeight

                    val startPoint =
                        android.graphics.PointF(
                            centerX - halfCircumScribingRectWidth,
                            centerY - halfCircumScribingRectHeight
                        )
                    val endPoint = android.graphics.PointF(
                        regeneratedDrawingFrameRight,
                        regeneratedDrawingFrameBottom
                    )
                    // Start corner first, then end corner, both divided by scale.
                    drawingShape.points.add(
                        StrokePoint(
                            startPoint.x / scale,
                            startPoint.y / scale,
                            pressure
                        )
                    )
                    drawingShape.points.add(
                        StrokePoint(
                            endPoint.x / scale,
                            endPoint.y / scale,
                            pressure
                        )
                    )
                } else {
                    // The centre of the annotation's view rectangle is the pivot used to undo the
                    // rotation before the vertex order is compared.
                    val sFrameRectCenter = drawingLineRect.let {
                        android.graphics.PointF(
                            it.left + it.width / 2F,
                            it.top + it.height / 2F
                        )
                    }
                    val isFlipped =
                        isFlipped(drawingPoints, sFrameRectCenter, drawingRotateAngleRadian)
                    var startPoint =
                        android.graphics.PointF(drawingFrame.left, drawingFrame.top)
                    var endPoint =
                        android.graphics.PointF(drawingFrame.right, drawingFrame.bottom)

                    // When flipped, the bottom-right corner becomes the first point and the
                    // top-left corner the second, keeping the vertex orientation in the stored
                    // order.
                    if (isFlipped) {
                        val tStartPoint = startPoint
                        startPoint = android.graphics.PointF(drawingFrame.right, drawingFrame.bottom)
                        endPoint = android.graphics.PointF(tStartPoint.x, tStartPoint.y)
                    }
                    drawingShape.points.add(
                        StrokePoint(
                            startPoint.x / scale,
                            startPoint.y / scale,
                            pressure
                        )
                    )
                    drawingShape.points.add(
                        StrokePoint(
                            endPoint.x / scale,
                            endPoint.y / scale,
                            pressure
                        )
                    )

                }
            }

            ShapeType.isoscelestriangle.value -> {
                // Without a stored frame, the triangle's box is the minimum and maximum of the
                // vertex coordinates, not the mean-centred box the polygon uses.
                if (drawingFrame.isEmpty()) {
                    var drawingFrameLeft: Float = Float.MAX_VALUE
                    var drawingFrameRight: Float = Float.MIN_VALUE
                    var drawingFrameTop: Float = Float.MAX_VALUE
                    var drawingFrameBottom: Float = Float.MIN_VALUE

                    for (point in drawingPoints) {
                        if (drawingFrameLeft > point.x) drawingFrameLeft = point.x
                        if (drawingFrameRight < point.x) drawingFrameRight = point.x
                        if (drawingFrameTop > point.y) drawingFrameTop = point.y
                        if (drawingFrameBottom < point.y) drawingFrameBottom = point.y
                    }
                    val regeneratedRect = RectF(
                        drawingFrameLeft,
                        drawingFrameTop,
                        drawingFrameRight,
                        drawingFrameBottom,
                    )
                    val startPoint = android.graphics.PointF(
                        regeneratedRect.left,
                        regeneratedRect.top
                    )
                    val endPoint = android.graphics.PointF(
                        regeneratedRect.right,
                        regeneratedRect.bottom
                    )
                    drawingShape.points.add(
                        StrokePoint(
                            startPoint.x / scale,
                            startPoint.y / scale,
                            pressure
                        )
                    )
                    drawingShape.points.add(
                        StrokePoint(
                            endPoint.x / scale,
                            endPoint.y / scale,
                            pressure
                        )
                    )
                } else {
                    // Same centre and flip handling as the polygon branch, applied to the stored
                    // frame.
                    val sFrameRectCenter = drawingLineRect.let {
                        android.graphics.PointF(
                            it.left + it.width / 2F,
                            it.top + it.height / 2F
                        )
                    }
                    val isFlipped =
                        isFlipped(drawingPoints, sFrameRectCenter, drawingRotateAngleRadian)
                    var startPoint =
                        android.graphics.PointF(drawingFrame.left, drawingFrame.top)
                    var endPoint =
                        android.graphics.PointF(drawingFrame.right, drawingFrame.bottom)

                    if (isFlipped) {
                        val tStartPoint = startPoint
                        startPoint = android.graphics.PointF(drawingFrame.right, drawingFrame.bottom)
                        endPoint = android.graphics.PointF(tStartPoint.x, tStartPoint.y)
                    }
                    drawingShape.points.add(
                        StrokePoint(
                            startPoint.x / scale,
                            startPoint.y / scale,
                            pressure
                        )
                    )
                    drawingShape.points.add(
                        StrokePoint(
                            endPoint.x / scale,
                            endPoint.y / scale,
                            pressure
                        )
                    )
                }
            }

            // Unlike polygon and triangle, a rectangle never checks for flipping; it always emits
            // top-left then bottom-right.
            ShapeType.rectangle.value -> {
                if (drawingFrame.isEmpty()) {
                    var drawingFrameLeft: Float = Float.MAX_VALUE
                    var drawingFrameRight: Float = Float.MIN_VALUE
                    var drawingFrameTop: Float = Float.MAX_VALUE
                    var drawingFrameBottom: Float = Float.MIN_VALUE
                    for (point in drawingPoints) {
                        if (drawingFrameLeft > point.x) drawingFrameLeft = point.x
                        if (drawingFrameRight < point.x) drawingFrameRight = point.x
                        if (drawingFrameTop > point.y) drawingFrameTop = point.y
                        if (drawingFrameBottom < point.y) drawingFrameBottom = point.y
                    }

                    val regeneratedRect =
                        RectF(
                            drawingFrameLeft,
                            drawingFrameTop,
                            drawingFrameRight,
                            drawingFrameBottom,
                        )
                    val startPoint =
                        android.graphics.PointF(regeneratedRect.left, regeneratedRect.top)
                    val endPoint =
                        android.graphics.PointF(regeneratedRect.right, regeneratedRect.bottom)

                    drawingShape.points.add(
                        StrokePoint(
                            startPoint.x / scale,
                            startPoint.y / scale,
                            pressure
                        )
                    )
                    drawingShape.points.add(
                        StrokePoint(endPoint.x / scale, endPoint.y / scale, pressure)
                    )
                } else {
                    val startPoint: android.graphics.PointF
                    val endPoint: android.graphics.PointF
                    when {
                        // Only a rotated rectangle uses the stored frame; the vertices of a
                        // rotated shape would not give its unrotated box.
                        drawingRotateAngleRadian != 0.0 -> {
                            startPoint = android.graphics.PointF(drawingFrame.left, drawingFrame.top)
                            endPoint = android.graphics.PointF(drawingFrame.right, drawingFrame.bottom)
                        }

                        else -> {
                            // An unrotated rectangle ignores its stored frame and takes the
                            // minimum and maximum of its vertices instead.
                            var drawingFrameLeft: Float = Float.MAX_VALUE
                            var drawingFrameRight: Float = Float.MIN_VALUE
                            var drawingFrameTop: Float = Float.MAX_VALUE
                            var drawingFrameBottom: Float = Float.MIN_VALUE
                            for (point in drawingPoints) {
                                if (drawingFrameLeft > point.x) drawingFrameLeft = point.x
                                if (drawingFrameRight < point.x) drawingFrameRight = point.x
                                if (drawingFrameTop > point.y) drawingFrameTop = point.y
                                if (drawingFrameBottom < point.y) drawingFrameBottom = point.y
                            }
                            val regeneratedRect =
                                RectF(
                                    drawingFrameLeft,
                                    drawingFrameTop,
                                    drawingFrameRight,
                                    drawingFrameBottom,
                                )
                            startPoint =
                                android.graphics.PointF(regeneratedRect.left, regeneratedRect.top)
                            endPoint = android.graphics.PointF(
                                regeneratedRect.right,
                                regeneratedRect.bottom
                            )
                        }
                    }
                    drawingShape.points.add(
                        StrokePoint(startPoint.x / scale, startPoint.y / scale, pressure),
                    )
                    drawingShape.points.add(
                        StrokePoint(endPoint.x / scale, endPoint.y / scale, pressure)
                    )
                }
            }

            else -> {
                // Freeform and other types keep every converted vertex in order, normalised by
                // scale.
                for (point in drawingPoints) {
                    drawingShape.points.add(
                        StrokePoint(point.x / scale, point.y / scale, pressure)
                    )
                }
            }
        }

        // The dash type is optional; a missing key or a failed read leaves the shape's default
        // dash type unchanged.
        try {
            if (annotation.hasKey("belvirix_dashtype"))
                drawingShape.dashType = annotation.getIntValue("belvirix_dashtype")
        } catch (e: Exception) {
            // Keeps the default dash type on an invalid value
        }
        // All paths that reach this point return the shape; the null return happens only at the
        // rectangle conversion above.
        return drawingShape
    }

    /**
     * Compares only the first two points: it returns true when the first is not above the second
     * (greater or equal y), after undoing any rotation. With fewer than two points it returns
     * false.
     */
    fun isFlipped(
        points: ArrayList<android.graphics.PointF>,
        center: android.graphics.PointF,
        drawingRotateAngleRadian: Double
    ): Boolean {
        // A rotation of exactly 0.0 skips rotatePoint and compares the raw y values.
        return if (drawingRotateAngleRadian != 0.0) {
            val fPoint = points.getOrNull(0) ?: return false
            val sPoint = points.getOrNull(1) ?: return false
            // Both points are rotated by the negative angle in degrees around the centre, undoing
            // the shape's rotation. If rotatePoint returns null, the unrotated point is used
            // instead.
            val rotatedFPoint: android.graphics.PointF =
                (rotatePoint(
                    fPoint,
                    center,
                    -radiansToDegrees(drawingRotateAngleRadian).toDouble()
                ) ?: fPoint)
            val rotatedSPoint =
                (rotatePoint(
                    sPoint,
                    center,
                    -radiansToDegrees(drawingRotateAngleRadian).toDouble()
                ) ?: sPoint)
            // Equal y values count as flipped, so two points on one horizontal line return true.
            !(rotatedFPoint.y < rotatedSPoint.y)
        } else {
            val fPoint = points.getOrNull(0) ?: return false
            val sPoint = points.getOrNull(1) ?: return false
            // Example without rotation: points (0,10) and (5,4) give 10 < 4 false, so the result
            // is true.
            !(fPoint.y < sPoint.y)
        }
    }
}
