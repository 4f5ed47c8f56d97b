/*
 * Turns a PDF line annotation into a two-point drawing object. The points come from the line
 * coordinates, or from the annotation rect when fewer than two coordinates map to view space. They
 * are divided by the page width like the other converters' output. If BelvirixType marks a shape,
 * the result is a DrawingShape of the stored shape type. Otherwise it is a line-figure Shape whose
 * pen is ball pen or highlighter. Anything that does not end with exactly two points gives null.
 */
package annotation2

import android.graphics.Color
import android.graphics.PointF

import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect

import annotation.DrawingShape
import annotation.Shape
import annotation.TypedAnnotation
import app.drawing.model.AnnotationType
import app.drawing.model.FigureType
import app.drawing.model.PenType
import app.drawing.model.ShapeType
import app.drawing2.StrokePoint

import kotlin.math.max
import kotlin.math.min

/**
 * pageInfo and viewBounds together define the PDF-to-view mapping used for every point.
 */
fun toDrawingItem(pageInfo: PdfPageInfo,viewBounds: Rect, annotation: PdfAnnotation): TypedAnnotation? {
    val rect = Rect(0f, 0f, 0f, 0f)
    annotation.getRect(rect)

    // 변환된 뷰 좌표계의 렉트
    val viewTransformedRect = TransformationHelper.convertPDFRectToViewRect(rect,pageInfo,viewBounds)?: return null

    // 좌표 정규화에 쓰는 페이지 너비
    val scale = pageInfo.width.takeIf { it != 0f } ?: 1f // 0으로 나누는 문제 방지

    // The line width stays in absolute units here. It is compared with the rect size below and
    // divided by scale only at the end.
    val lineWidth = annotation.getLineWidth()

    var isFigure = false
    var annotationType: AnnotationType = AnnotationType.drawingBallPen
    var shapeTypeValue: Int = ShapeType.line.value

    // Any BelvirixType marks the line as app-written, so the alpha-based pen choice at the end is
    // skipped.
    if (annotation.hasKey("BelvirixType")) {
        isFigure = true
        val t = annotation.getNumberValue("BelvirixType").toInt()
        if (t == AnnotationType.shape.value) {
            shapeTypeValue = annotation.getIntValue("BelvirixShapeType")
            try {
                annotationType = AnnotationType.fromValue(t)
            } catch (e: Exception) {
                //err
            }
        } else {
            try {
                val tmpAnnotationType = AnnotationType.fromValue(t)
                // Only ball pen and highlighter are kept. Any other type becomes ball pen, and a
                // value that cannot be mapped leaves the ball pen default.
                annotationType = when (tmpAnnotationType) {
                    AnnotationType.drawingBallPen,AnnotationType.drawingHighlighter -> {
                        tmpAnnotationType
                    }
                    else -> AnnotationType.drawingBallPen //err
                }
            } catch (e: Exception) {
                //err
            }

        }
    }

    // Opaque black is the default. A main color sets stroke and fill together and gives alpha as a
    // 0..1 fraction; for example, alpha 128 gives about 0.502.
    var color = Color.argb(0xFF, 0, 0, 0)
    var fillColor = Color.argb(0xFF, 0, 0, 0)
    var alphaValue = 1f

    val annotationColor = annotation.getColor(PdfAnnotationColorTypes.Color)
    if (annotationColor != null) {
        color = Color.argb(annotationColor.a, annotationColor.r, annotationColor.g, annotationColor.b)
        fillColor = Color.argb(annotationColor.a, annotationColor.r, annotationColor.g, annotationColor.b)
        alphaValue = annotationColor.a / 255f
    }

    var points = mutableListOf<PointF>()
    // Each line coordinate is mapped to view space and divided by scale. Points that fail to map
    // are dropped.
    val inkPoints = annotation.getLineCoordinates()

    if (inkPoints != null) {
        for (inkPoint in inkPoints) {
            val point = TransformationHelper.convertPDFPointToViewPoint(Point(inkPoint.x, inkPoint.y),pageInfo,viewBounds)
            if (point != null) {
                val pt = PointF(point.x / scale, point.y / scale)
                points.add(pt)
            }
        }
    }
    // With fewer than two mapped points, the two ends are rebuilt from the annotation rect.
    if (points.isEmpty() || points.size < 2) {
        points.clear()

        val p1x = min(viewTransformedRect.left, viewTransformedRect.right)
        val p2x = max(viewTransformedRect.left, viewTransformedRect.right)
        val p1y = min(viewTransformedRect.top, viewTransformedRect.bottom)
        val p2y = max(viewTransformedRect.top, viewTransformedRect.bottom)

        val midX = (viewTransformedRect.right + viewTransformedRect.left) / 2f
        val midY = (viewTransformedRect.bottom + viewTransformedRect.top) / 2f

        val (p1, p2) = when {
            // A rect exactly as wide as the line width is read as a vertical line through the
            // center x, from top to bottom. Example: width 2 and line width 2 gives (midX, p1y) to
            // (midX, p2y).
            viewTransformedRect.width == lineWidth -> {
                // 세로 직선
                PointF(midX, p1y) to PointF(midX, p2y)
            }
            // A rect exactly as tall as the line width is read as a horizontal line through the
            // center y.
            viewTransformedRect.height == lineWidth -> {
                // 가로 직선
                PointF(p1x, midY) to PointF(p2x, midY)
            }
            else -> {
                // PDF 좌표를 화면 좌표로 변환
                val pdfPoint1 = Point(rect.left, rect.top)
                // Otherwise the rect's PDF corners (left, top) and (right, bottom) are taken as
                // the two ends of a diagonal.
                val pdfPoint2 = Point(rect.right, rect.bottom)

                val transformedPoint1 = TransformationHelper.convertPDFPointToViewPoint(pdfPoint1,pageInfo,viewBounds)
                val transformedPoint2 = TransformationHelper.convertPDFPointToViewPoint(pdfPoint2,pageInfo,viewBounds)

                if (transformedPoint1 != null && transformedPoint2 != null) {
                    PointF(transformedPoint1.x.toFloat(), transformedPoint1.y.toFloat()) to
                            PointF(transformedPoint2.x.toFloat(), transformedPoint2.y.toFloat())
                } else {
                    // If either corner fails to map, no points are added and the size check below
                    // returns null.
                    null to null
                }
            }
        }

        if (p1 != null && p2 != null) {
            points.add(PointF(p1.x / scale, p1.y / scale))
            points.add(PointF(p2.x / scale, p2.y / scale))
        }
    }

    val normalizedLineWidth = lineWidth / scale
    if(!isFigure){
        // Without BelvirixType, a fully opaque line is a ball pen stroke and any transparency
        // makes it a highlighter.
        annotationType = if (alphaValue == 1f) AnnotationType.drawingBallPen else AnnotationType.drawingHighlighter
    }

    if(points.size != 2){
        return null
    }

    if(annotationType==AnnotationType.shape){
        var item = Shape(annotationType,FigureType.line,color)
        if (annotation.hasKey("BelvirixDrawingMode")) {
            val drawingMode = PenType.fromValue(annotation.getIntValue("BelvirixDrawingMode"))
            item = Shape(annotationType,drawingMode,FigureType.line,color)
        }
        item.points.clear()
        for (p in points) {
            item.points.add(StrokePoint(p.x, p.y, normalizedLineWidth))
        }

        try {
            if (annotation.hasKey("belvirix_dashtype")) {
                val dashValue = annotation.getIntValue("belvirix_dashtype")

                item.dashType = dashValue

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // For shapes, the returned object is a DrawingShape built from shapeTypeValue, the same
        // two points and the optional dash type.
        val drawingShape = DrawingShape(annotationType, ShapeType.fromValue(shapeTypeValue),color,fillColor,0.0)
        drawingShape.points.clear()
        for (p in points) {
            drawingShape.points.add(StrokePoint(p.x, p.y, normalizedLineWidth))
        }
        try {
            if (annotation.hasKey("belvirix_dashtype")) {
                val dashValue = annotation.getIntValue("belvirix_dashtype")
                drawingShape.dashType = dashValue

            }
        } catch (e: Exception) {

        }
        return drawingShape
    }else{
        // Non-shape lines become a line-figure Shape. When BelvirixDrawingMode is present, that
        // pen mode is passed to the constructor.
        var item = Shape(annotationType,FigureType.line,color)
        if (annotation.hasKey("BelvirixDrawingMode")) {
            val drawingMode = PenType.fromValue(annotation.getIntValue("BelvirixDrawingMode"))

            item = Shape(annotationType,drawingMode,FigureType.line,color)
        }
        item.points.clear()
        for (p in points) {
            item.points.add(StrokePoint(p.x, p.y, normalizedLineWidth))
        }
        // A failed dash read is printed and the default dash type stays.
        try {
            if (annotation.hasKey("belvirix_dashtype")) {
                val dashValue = annotation.getIntValue("belvirix_dashtype")
                item.dashType = dashValue

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return item
    }
}
