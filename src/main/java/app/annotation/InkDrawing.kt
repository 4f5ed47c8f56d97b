/*
 * Writes a freehand stroke as an ink annotation on a PDF page, or paints it onto a flattening
 * canvas when flattenInfo and a live Shape are both present. Each point is converted from view to
 * PDF coordinates through pageInfo and viewBound. The converted points become a closed ink list. A
 * path object built from the same points, starting at the first, is appended to the annotation.
 * Color, width, round caps and joins, blend mode and dash style are set before the annotation is
 * closed, and draw does nothing unless documentRef and pageRef are set.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import annotation.Shape
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

/**
 * color, strokeWidth, blendMode and the references used by draw are inherited, not declared here.
 */
class InkDrawing(type: Int, style: Int, width: Float, color: Int, points: MutableList<StrokePoint>, timestamp: Double) :
    ShapeItem(type, style, width, color, points, timestamp) {
    override fun draw(
        pageInfo: PdfPageInfo,
        viewBound: Rect
    ) {
        // The page creates the annotation and the document creates the path object, so both must
        // be present.
        if (documentRef == null || pageRef == null) {
            return
        }

        // If shapeRef no longer yields a Shape, the stroke is written as an annotation even though
        // flattenInfo is set.
        if (flattenInfo != null) {
            val shape = shapeRef?.get() as? Shape
            if (shape != null) {
                ShapeItem.drawFlattened(flattenInfo!!, shape)
                return
            }
        }

        val color = this.color
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)

        val width = this.strokeWidth
        val bounds = GeometryUtils.boundsOfPointList(points)
        // The bounds grow by half the stroke width on each side so the stroke's outer edge stays
        // inside the rect; width 4 widens each side by 2.
        val inset = -(width / 2.0f)
        bounds.inset(inset, inset)

        val page = pageRef?.get()
        if (page != null) {
            val annotation = page.createAnnot(PdfAnnotationSubTypes.INK)
            if (annotation != null)  {

                val viewRect = com.belvirix.androidpdfium.util.Rect(bounds.left, bounds.top, bounds.right, bounds.bottom)
                // A null conversion leaves setRect uncalled.
                val pdfRect = TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBound)
                if (pdfRect != null) {
                    annotation.setRect(pdfRect)
                }

                annotation.setNumberValue("BelvirixType", type)
                // Round caps are set on the annotation here and again on the path object below.
                annotation.setLineCap(PdfLineCaps.ROUND)

                // firstPoint is the first point that converts, which is not points[0] if that one
                // fails.
                var firstPoint: PointF? = null
                val inkPoints: MutableList<PointF> = mutableListOf()
                val iterator = points.iterator()
                while (iterator.hasNext()) {
                    val point = iterator.next()
                    val pdfPageNativePoint = com.belvirix.androidpdfium.util.Point(point.x, point.y)
                    val converted = TransformationHelper.convertViewPointToPDFPoint(pdfPageNativePoint, pageInfo, viewBound)
                    if (converted != null) {
                        inkPoints.add(
                            PointF(converted.x, converted.y)
                        )
                        if (firstPoint == null) {
                            firstPoint = PointF(converted.x, converted.y)
                        }
                    }
                }
                // close the ink stroke back to its first point
                if (firstPoint != null) {
                    inkPoints.add(firstPoint)
                }

                // For converted points A, B, C the ink list is A, B, C, A; if nothing converts, an
                // empty list is passed.
                annotation.setInkList(mutableListOf(inkPoints))

                annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                annotation.setLineWidth(width)

                // The first point is read, not removed, so the item's own list keeps its length
                // and every call draws the same stroke.
                val elementPoint = points.firstOrNull()
                // An empty point list gives no path object, but the annotation is still given its
                // dash style and closed.
                if (elementPoint != null) {
                    val converted = TransformationHelper.convertViewPointToPDFPoint(
                        com.belvirix.androidpdfium.util.Point(
                            elementPoint.x,
                            elementPoint.y
                        ), pageInfo, viewBound
                    )
                    if (converted != null) {
                        // The path starts at the first point; the loop below then draws lines
                        // through every later point.
                        val path = documentRef?.get()?.createPathObject(converted)
                        if (path != null) {
                            path.setStrokeColor(com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                            path.setStrokeWidth(width)
                            path.setDrawMode(PdfFillModes.NONE, true)
                            path.setLineCap(PdfLineCaps.ROUND)
                            path.setLineJoin(PdfLineJoins.ROUND)

                            // drop(1) skips the start point already given to createPathObject; a
                            // later point that fails to convert is skipped, so the line joins its
                            // neighbours directly.
                            val iterator = points.drop(1).iterator()
                            while (iterator.hasNext()) {
                                val nextPoint = iterator.next()
                                val pdfPoint = TransformationHelper.convertViewPointToPDFPoint(
                                    com.belvirix.androidpdfium.util.Point(
                                        nextPoint.x,
                                        nextPoint.y
                                    ), pageInfo, viewBound)
                                if (pdfPoint != null) {
                                    path.lineTo(pdfPoint)
                                }
                            }

                            // The item's blendMode is applied to the path object, not to the
                            // annotation.
                            path.setBlendMode(blendMode)

                            // closePath adds a segment back to the start point, matching the
                            // closing point added to the ink list.
                            path.closePath()

                            // The path object becomes part of the annotation's content.
                            annotation.appendObject(path)
                            annotation.removeObject(0)
                        }
                    }
                }

                inkPoints.clear()

                // The dash style is applied on every path once the annotation exists, whether or
                // not a path object was made.
                AnnotationDashStyles.applyDashStyle(style, width, annotation)


                // Reached on every path after the annotation is created.
                annotation.close()
            }
        }

    }
}
