/*
 * Converts a PDF ink or polyline annotation into a DrawingShape whose points are fractions of the
 * page width. Belvirix keys, when present, give the annotation and shape types. The color comes
 * from the annotation and may be replaced by the first object's stroke color. Points come from
 * that first object's path segments when it is a path object, otherwise from the annotation's
 * vertices. Every StrokePoint carries the same line width. The optional dash type is applied last.
 */
package annotation2

import android.graphics.Color
import android.graphics.PointF

import annotation.DrawingShape
import app.drawing.model.AnnotationType
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint

import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.PdfSegmentTypes
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect

object PolylineConverter {

    fun createInkAnnotation(
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation
    ): DrawingShape? {
        val annotationBoundary = Rect(0f, 0f, 0f, 0f)
        // The boolean result of getRect is not checked; only a failed view conversion ends the
        // call.
        annotation.getRect(annotationBoundary)

        val boundaryInView = TransformationHelper.convertPDFRectToViewRect(annotationBoundary, pageInfo, viewBounds)
            ?: return null

        // Zero width falls back to 1 so the divisions below cannot divide by zero.
        val scale = pageInfo.width.takeIf { it != 0f } ?: 1f

        // This raw annotation width is kept only in the vertices branch, where it is not divided
        // by scale; a path object replaces it with its stroke width divided by scale.
        var lineWidth = annotation.getLineWidth()

        var annotationType = AnnotationType.shape
        var shapeTypeValue = ShapeType.polyline.value
        var hasBelvirixInfo = false

        // Both Belvirix keys are read together. An unrecognised type number keeps the shape
        // default, but the shape type value is still taken.
        if (annotation.hasKey("BelvirixType")) {
            // The number is truncated to an Int before lookup.
            val belvirixType = annotation.getNumberValue("BelvirixType").toInt()
            shapeTypeValue = annotation.getIntValue("BelvirixShapeType")
            try {
                annotationType = AnnotationType.fromValue(belvirixType)
            } catch (e: Exception) {
                // keep the default annotation type
            }
            hasBelvirixInfo = true
        }

        var strokeColor = Color.argb(255, 0, 0, 0)
        var fillColor = Color.argb(255, 0, 0, 0)
        val foundColor = annotation.getColor(PdfAnnotationColorTypes.Color)
        // Stroke and fill always share one color, with the found alpha kept as is; without a color
        // both stay opaque black.
        if (foundColor != null) {
            strokeColor = Color.argb(foundColor.a, foundColor.r, foundColor.g, foundColor.b)
            fillColor = Color.argb(foundColor.a, foundColor.r, foundColor.g, foundColor.b)
        }

        val path = mutableListOf<PointF>()

        val objCount = annotation.getObjectCount()
        // An annotation with no objects yields null even if it has vertices.
        if (objCount <= 0) {
            return null
        }
        // Only the first object is examined; any further objects are ignored.
        val drawingObj = annotation.getObject(0)
        if (drawingObj is PdfPathObject) {
            val drawingPath = drawingObj
            // The stroke width is used whether or not the path is stroked, and both branches take
            // the stroke color when present.
            lineWidth = drawingPath.strokeWidth / scale
            if (drawingPath.getStroke()) {
                lineWidth = drawingPath.strokeWidth / scale
                drawingPath.strokeColor?.let {
                    strokeColor = Color.argb(it.a, it.r, it.g, it.b)
                    fillColor = Color.argb(it.a, it.r, it.g, it.b)
                }
            } else {
                drawingPath.strokeColor?.let {
                    strokeColor = Color.argb(it.a, it.r, it.g, it.b)
                    fillColor = Color.argb(it.a, it.r, it.g, it.b)
                }
            }
            val segmentCount = drawingPath.getSegmentsCount()
            path.clear()

            // Segments with no point or with an unconvertible point are skipped. MOVETO and LINETO
            // both append a point, so several subpaths join into one point list. Any other segment
            // type adds nothing. For example, view point (300, 150) on a 600-wide page becomes
            // (0.5, 0.25).
            for (compIndex in 0 until segmentCount) {
                val segment = drawingPath.getSegment(compIndex)
                val point = segment?.getPoint() ?: continue
                val closed = segment.getClose()
                when (segment.getType()) {
                    PdfSegmentTypes.MOVETO -> {
                        val pPoint = TransformationHelper.convertPDFPointToViewPoint(point, pageInfo, viewBounds) ?: continue
                        path.add(PointF(pPoint.x / scale, pPoint.y / scale))
                    }
                    PdfSegmentTypes.LINETO -> {
                        // A closed LINETO appends its point the same way as an open one.
                        if (closed) {
                            val pPoint = TransformationHelper.convertPDFPointToViewPoint(point, pageInfo, viewBounds)
                            if (pPoint != null) {
                                path.add(PointF(pPoint.x / scale, pPoint.y / scale))
                            }
                            continue
                        }

                        val pPoint = TransformationHelper.convertPDFPointToViewPoint(point, pageInfo, viewBounds) ?: continue
                        path.add(PointF(pPoint.x / scale, pPoint.y / scale))
                    }
                    else -> { /* do nothing */ }
                }
            }
        } else {
            // vertices are converted to view coordinates before being scaled
            annotation.getVertices()?.forEach { pdfPoint ->
                val pPoint = TransformationHelper.convertPDFPointToViewPoint(
                    Point(pdfPoint.x, pdfPoint.y),
                    pageInfo,
                    viewBounds
                )
                if (pPoint != null) {
                    path.add(PointF(pPoint.x / scale, pPoint.y / scale))
                }
            }
        }

        // Without Belvirix keys the type is always shape.
        if (!hasBelvirixInfo) {
            annotationType = AnnotationType.shape
        }

        // The width passed here does not set point widths; each point gets lineWidth below.
        val drawingShape = DrawingShape(
            annotationType,
            ShapeType.fromValue(shapeTypeValue),
            strokeColor,
            fillColor,
            0.0
        )
        // Points are cleared so the shape holds only the converted path.
        drawingShape.points.clear()

        path.forEach { point ->
            drawingShape.points.add(
                StrokePoint(point.x, point.y, lineWidth)
            )
        }

        // A missing or unreadable dash type leaves the shape's dash type as constructed, and the
        // shape is still returned.
        try {
            if (annotation.hasKey("belvirix_dashtype")) {
                val dashValue = annotation.getIntValue("belvirix_dashtype")
                drawingShape.dashType = dashValue
            }
        } catch (e: Exception) {
            // ignore
        }

        return drawingShape
    }
}
