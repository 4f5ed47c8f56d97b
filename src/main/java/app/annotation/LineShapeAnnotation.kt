/*
 * Writes a drawn straight-line shape into a PDF page as a LINE annotation. The draw method stops
 * early if the document or page reference is missing. When the shape already has a base shape and
 * a DrawingShape annotation, it hands off to ShapeDrawing.drawFlattened. Otherwise it pads the
 * point bounds by half the stroke and converts them to PDF space with CoordinateConverter. It then
 * sets colour, width, round caps, the two end coordinates, blend mode and dash style, and closes
 * the annotation last.
 */
package app.annotation

import android.graphics.Color
import annotation.DrawingShape
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

class LineShapeAnnotation(type: Int, lineStyle: Int, strokeWidth: Float, colorInt: Int, fillColorInt: Int, points: MutableList<StrokePoint>, timestamp: Double) : ShapeDrawing(type, lineStyle, strokeWidth, colorInt, fillColorInt, points, timestamp) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        val documentRef = this.documentRef ?: return
        val pageRef = this.pageRef ?: return
        // An existing shape annotation is updated in place instead of creating a new one
        if (baseShape != null) {
            val annot = annotationRef?.get() as? DrawingShape
            if (annot != null) {
                ShapeDrawing.drawFlattened(baseShape!!, annot)
                return
            }
        }
        var red = Color.red(colorInt)
        var green = Color.green(colorInt)
        var blue = Color.blue(colorInt)
        var alpha = Color.alpha(colorInt)
        var thickness = strokeWidth
        var pointList = points.toMutableList()
        var bound = GeometryUtils.boundsOfPointList(pointList)
        // A negative inset grows the rectangle by half the stroke on every side so the round caps
        // fit inside it; for example, width 4 turns an x-span of 10..50 into 8..52.
        bound.inset(-thickness / 2, -thickness / 2)

        val page = pageRef.get() ?: return
        // createAnnot can return null, and then nothing is written to the page.
        var annot = page.createAnnot(PdfAnnotationSubTypes.LINE);
        annot?.let {
            var rect = CoordinateConverter.rectFToRect(bound)
            var transformRect = CoordinateConverter.convertViewRectToPdf(rect, pageInfo, viewBound)
            // If the view-to-PDF conversion yields null, no rect is set on the annotation.
            transformRect?.let {
                annot.setRect(it);
            }

            annot.setNumberValue("BelvirixType", type);
            annot.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(red, green, blue, alpha));
            annot.setLineWidth(thickness);
            annot.setLineCap(PdfLineCaps.ROUND);

            // Only the first and last points form the segment, and any middle points are ignored;
            // with fewer than two points no line coordinates are set, though colour and style
            // still are.
            if (pointList.size >= 2) {
                var cs = pointList.size
                // Removes the last point before the first so the index cs - 1 still matches the
                // original list; the ends come off a copy, so the shape's points stay whole.
                val endPoint = CoordinateConverter.toPoint(pointList.removeAt(cs - 1));
                val startPoint = CoordinateConverter.toPoint(pointList.removeAt(0))
                val transformedStartPoint = CoordinateConverter.toPdfPointF(startPoint, pageInfo, viewBound)
                val transformedEndPoint = CoordinateConverter.toPdfPointF(endPoint, pageInfo, viewBound)

                // Coordinates are set only when both ends convert to PDF space.
                transformedStartPoint?.let {
                    transformedEndPoint?.let {
                        annot.setLineCoordinates(transformedStartPoint, transformedEndPoint);
                    }
                }
            }

            annot.setBlendMode(PdfBlendMode.NORMAL);
            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annot);

            // Closing comes after every property has been set.
            annot.close()
        }

    }
}
