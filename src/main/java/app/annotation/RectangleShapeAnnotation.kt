/*
 * Writes an unrotated or rotated rectangle as a PDFium polygon annotation. draw either passes a
 * stored JShapeDrawing to the flatten path and returns, or takes the bounding box of the points
 * and rotates its four corners by timestamp (used as radians) about the box centre. It then pads
 * the rotated bounds by the stroke margin for the annotation rect and writes Belvirix keys, colors
 * and line settings. Finally it converts the corners to PDF vertices with optional fill path
 * objects and closes the annotation.
 */
package app.annotation

import android.graphics.PointF
import app.control.AnnotationDashStyles
import app.drawing.model.ShapeType
import app.drawing2.PageRect
import app.drawing2.StrokePoint
import app.jdrawing.JShapeDrawing
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils
import kotlin.math.sqrt

class RectangleShapeAnnotation(
    type: Int,
    lineStyle: Int,
    strokeWidth: Float,
    strokeColor: Int,
    fillColor: Int,
    points: List<StrokePoint>,
    timestamp: Double
) : ShapeDrawing(type, lineStyle, strokeWidth, strokeColor, fillColor, points, timestamp) {

    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        // Returns silently unless document and page references are both present; the document
        // supplies the fill path objects.
        val documentReference = documentRef ?: return
        val pageReference = pageRef ?: return

        // When flattening, the stored drawing is rendered onto the canvas instead of creating an annotation.
        flattenInfo?.let { flattenInfo ->
            (typedRef?.get() as? JShapeDrawing)?.let { drawingInfo ->
                drawFlattened(flattenInfo, drawingInfo)
                return
            }
        }

        val strokeRed = android.graphics.Color.red(strokeColor)
        val strokeGreen = android.graphics.Color.green(strokeColor)
        val strokeBlue = android.graphics.Color.blue(strokeColor)
        val strokeAlpha = android.graphics.Color.alpha(strokeColor)

        val fillRed = android.graphics.Color.red(fillColor)
        val fillGreen = android.graphics.Color.green(fillColor)
        val fillBlue = android.graphics.Color.blue(fillColor)
        val fillAlpha = android.graphics.Color.alpha(fillColor)
        // Page width is the divisor that turns the view-space bounds into the page-relative frame
        // string stored under BelvirixFrame.
        val scale = pageInfo.width

        // Rotated rectangles pad by stroke/√2 instead of stroke/2. For example, strokeWidth 6
        // gives margin 3 unrotated and about 4.24 rotated.
        val overlapRate = if (timestamp != 0.0) sqrt(2.0).toFloat() else 2f
        val margin = strokeWidth / overlapRate

        var bound = GeometryUtils.boundsOfPointList(points)
        val pageRect = PageRect(GeometryUtils.divideRect(bound, scale)).toFrameString()

        // The pivot comes from the unrotated bounds, before bound is replaced by its rotated box.
        val centerPoint = PointF(bound.centerX(), bound.centerY())
        val rectPoints = mutableListOf<PointF>()
        pageReference.get()?.createAnnot(PdfAnnotationSubTypes.POLYGON)?.let { annot ->
            val angle = GeometryUtils.radiansToDegrees(timestamp)
            val topLeft = PointF(bound.left, bound.top)
            val topRight = PointF(bound.right, bound.top)
            val bottomRight = PointF(bound.right, bound.bottom)
            val bottomLeft = PointF(bound.left, bound.bottom)

            // Each corner falls back to itself when rotatePoint returns null. The rotated top-left
            // is added first and last, so the outline closes with five vertices.
            val rotatedTopLeft = GeometryUtils.rotatePoint(topLeft, centerPoint, angle) ?: topLeft
            rectPoints.add(rotatedTopLeft)
            rectPoints.add(GeometryUtils.rotatePoint(topRight, centerPoint, angle) ?: topRight)
            rectPoints.add(GeometryUtils.rotatePoint(bottomRight, centerPoint, angle) ?: bottomRight)
            rectPoints.add(GeometryUtils.rotatePoint(bottomLeft, centerPoint, angle) ?: bottomLeft)
            rectPoints.add(rotatedTopLeft)

            if (timestamp != 0.0) {
                // The rotated box encloses all turned corners, and the negative inset then leaves
                // room for the stroke. For example, an unrotated 100x40 box with margin 2 becomes
                // 104x44.
                bound = GeometryUtils.rotatedBounds(timestamp, bound)
            }
            bound.inset(-margin, -margin)
            val rect = Rect(bound.left, bound.top, bound.right, bound.bottom)
            val pdfRect = TransformationHelper.convertViewRectToPDFRect(rect, pageInfo, viewBound)
            pdfRect?.let {
                annot.setRect(pdfRect)
            }

            if (pageRect.isNotEmpty()) {
                annot.setStringValue("BelvirixFrame", pageRect)
            }
            annot.setNumberValue("BelvirixType", type.toFloat())
            annot.setNumberValue("BelvirixRotate", timestamp.toFloat())
            annot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(strokeRed, strokeGreen, strokeBlue, strokeAlpha)
            )
            // The shape type key is always the rectangle value here, not a constructor argument.
            annot.setIntValue("BelvirixShapeType", ShapeType.rectangle.value)
            // Zero fill alpha means no fill, so the interior color and the per-vertex path objects
            // are both skipped.
            if (fillAlpha != 0) {
                annot.setColor(
                    PdfAnnotationColorTypes.InteriorColor,
                    com.belvirix.androidpdfium.util.Color(fillRed, fillGreen, fillBlue, fillAlpha)
                )
            }
            annot.setLineWidth(strokeWidth)
            annot.setLineJoin(PdfLineJoins.ROUND)

            annot.setBlendMode(PdfBlendMode.NORMAL)

            val pdfPoints = mutableListOf<com.belvirix.androidpdfium.util.PointF>()
            for (point in rectPoints) {
                // Corners that fail view-to-PDF conversion are left out of the vertices. Each
                // converted corner with a visible fill also gets a path object created at that
                // point, colored, set to winding fill and appended.
                TransformationHelper.convertViewPointToPDFPoint(
                    Point(point.x, point.y),
                    pageInfo,
                    viewBound
                )?.let { pdfPoint ->
                    pdfPoints.add(com.belvirix.androidpdfium.util.PointF(pdfPoint.x, pdfPoint.y))
                    if (fillAlpha != 0) {
                        documentReference.get()?.createPathObject(pdfPoint)?.let { pathObject ->
                            val pathFill = com.belvirix.androidpdfium.util.Color(fillRed, fillGreen, fillBlue, fillAlpha)
                            pathObject.setStrokeColor(
                                com.belvirix.androidpdfium.util.Color(
                                    strokeRed,
                                    strokeGreen,
                                    strokeBlue,
                                    strokeAlpha
                                )
                            )
                            pathObject.setFillColor(pathFill)
                            pathObject.setDrawMode(PdfFillModes.WINDING, true)
                            annot.appendObject(pathObject)
                        }
                    }
                }
            }
            // Vertices and dash style are written before close, which comes last.
            annot.setVertices(pdfPoints.toList())

            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annot)
            annot.close()
        }
    }
}
