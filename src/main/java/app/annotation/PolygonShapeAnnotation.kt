/*
 * Builds a PDFium polygon annotation shaped as a triangle fitted to the box spanned by the first
 * and last stroke points. draw either hands a stored JShapeDrawing to the flatten path and
 * returns, or creates the annotation. It builds the triangle, rotates it by timestamp (used as
 * radians) about the centre of the points' bounds, and sizes the annotation rect from the rotated,
 * stroke-padded bounds. It then writes the Belvirix keys, colors, line settings and fill path
 * objects, and finally the vertices and dash style before closing.
 */
package app.annotation

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import app.control.AnnotationDashStyles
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

class PolygonShapeAnnotation(
    type: Int,
    lineStyle: Int,
    strokeWidth: Float,
    strokeColor: Int,
    fillColor: Int,
    points: List<StrokePoint>,
    sides: Int?,
    shapeType: Int,
    timestamp: Double
) : ShapeDrawing(
    type,
    lineStyle,
    strokeWidth,
    strokeColor,
    fillColor,
    points,
    sides,
    shapeType,
    timestamp
) {
    override fun draw(pageInfo: PdfPageInfo, viewBound: Rect) {
        // Returns silently unless both references are present; the document is needed later for
        // fill path objects.
        val documentReference = documentRef ?: return
        val pageReference = pageRef ?: return

        // When flattening, the stored drawing is rendered onto the canvas instead of creating an annotation.
        flattenInfo?.let { flattenInfo ->
            (typedRef?.get() as? JShapeDrawing)?.let { drawingInfo ->
                drawFlattened(flattenInfo, drawingInfo)
                return
            }
        }

        val strokeRed = Color.red(strokeColor)
        val strokeGreen = Color.green(strokeColor)
        val strokeBlue = Color.blue(strokeColor)
        val strokeAlpha = Color.alpha(strokeColor)

        val fillRed = Color.red(fillColor)
        val fillGreen = Color.green(fillColor)
        val fillBlue = Color.blue(fillColor)
        val fillAlpha = Color.alpha(fillColor)

        // A rotated shape pads by stroke/√2 instead of stroke/2. For example, strokeWidth 4 gives
        // margin 2 unrotated and about 2.83 when timestamp is non-zero.
        val overlapRate = if (timestamp != 0.0) sqrt(2.0).toFloat() else 2f
        val margin = strokeWidth / overlapRate

        val pointsArray = points
        var bound = GeometryUtils.boundsOfPointList(pointsArray)
        val scale = pageInfo.width
        // The frame is the unrotated bounds divided by the page width, making it page-relative. It
        // is taken before bound is replaced by its rotated form below.
        val pageRect = PageRect(
            GeometryUtils.divideRect(
                bound,
                scale
            )
        ).toFrameString()

        pageReference.get()?.createAnnot(PdfAnnotationSubTypes.POLYGON)?.let { annot ->
            val firstPoint = pointsArray.firstOrNull()?.toPointF() ?: PointF()
            val lastPoint = pointsArray.lastOrNull()?.toPointF() ?: PointF()

            val rectF = RectF(
                firstPoint.x.coerceAtMost(lastPoint.x),
                firstPoint.y.coerceAtMost(lastPoint.y),
                firstPoint.x.coerceAtLeast(lastPoint.x),
                firstPoint.y.coerceAtLeast(lastPoint.y)
            )
            // The apex goes on the edge of the first point. For example, first (10,40) and last
            // (30,0) give a box of 10..30 by 0..40; since 40 > 0 the apex is (20,40) and the base
            // is (30,0),(10,0). The apex is repeated at the end to close the outline.
            val triPoints = if (firstPoint.y > lastPoint.y) {
                listOf(
                    PointF(rectF.centerX(), rectF.bottom),
                    PointF(rectF.right, rectF.top),
                    PointF(rectF.left, rectF.top),
                    PointF(rectF.centerX(), rectF.bottom)
                )
            } else {
                listOf(
                    PointF(rectF.centerX(), rectF.top),
                    PointF(rectF.right, rectF.bottom),
                    PointF(rectF.left, rectF.bottom),
                    PointF(rectF.centerX(), rectF.top)
                )
            }

            val angle = GeometryUtils.radiansToDegrees(timestamp)
            val posPoints = mutableListOf<PointF>()
            for (point in triPoints) {
                // The pivot is the centre of the bounds of all points, which need not match the
                // centre of the triangle's own box.
                val centerPoint = PointF(bound.centerX(), bound.centerY())
                val src = floatArrayOf(point.x, point.y)
                // setRotate takes degrees, hence the conversion above; if anything throws, the
                // unrotated point is kept.
                val rotate: PointF? = try {
                    val mat = Matrix().apply {
                        setRotate(angle.toFloat(), centerPoint.x, centerPoint.y)
                    }
                    mat.mapPoints(src)
                    PointF(src[0], src[1])
                } catch (e: Exception) {
                    null
                }
                posPoints.add(rotate ?: point)
            }

            if (timestamp != 0.0) {
                // The enclosing box of the rotated bounds keeps turned corners inside the
                // annotation rect; the margin is added after it.
                bound = GeometryUtils.rotatedBounds(timestamp, bound)
            }

            bound.inset(-margin, -margin)
            val rect = Rect(bound.left, bound.top, bound.right, bound.bottom)
            TransformationHelper.convertViewRectToPDFRect(rect, pageInfo, viewBound)
                ?.let { pdfRect ->
                    annot.setRect(pdfRect)
                }

            if (pageRect.isNotEmpty()) {
                // Custom keys store the relative frame, the raw rotation and the item type; the
                // frame key is skipped when the string is empty.
                annot.setStringValue("BelvirixFrame", pageRect)
            }

            annot.setNumberValue("BelvirixRotate", timestamp.toFloat())

            annot.setNumberValue("BelvirixType", type.toFloat())
            annot.setColor(
                PdfAnnotationColorTypes.Color,
                com.belvirix.androidpdfium.util.Color(strokeRed, strokeGreen, strokeBlue, strokeAlpha)
            )
            // A fill with zero alpha counts as no fill, so neither the interior color nor the path
            // objects below are set.
            if (fillAlpha != 0) {
                annot.setColor(
                    PdfAnnotationColorTypes.InteriorColor,
                    com.belvirix.androidpdfium.util.Color(fillRed, fillGreen, fillBlue, fillAlpha)
                )
            }
            annot.setLineWidth(strokeWidth)
            annot.setLineJoin(PdfLineJoins.ROUND)

            annot.setBlendMode(PdfBlendMode.NORMAL)
            annot.setIntValue("BelvirixShapeType", shapeType)

            val pdfPoints = mutableListOf<com.belvirix.androidpdfium.util.PointF>()
            for (point in posPoints) {
                // Vertices that fail view-to-PDF conversion are dropped, and the rest keep their
                // order.
                val pdfPoint = TransformationHelper.convertViewPointToPDFPoint(
                    Point(point.x, point.y),
                    pageInfo,
                    viewBound
                ) ?: continue
                pdfPoints.add(
                    com.belvirix.androidpdfium.util.PointF(
                        pdfPoint.x,
                        pdfPoint.y
                    )
                )
                // With a visible fill, each converted vertex also gets its own path object created
                // at that point, colored, set to winding fill and appended. If creation fails,
                // only that object is skipped, since the vertex was already added.
                if (fillAlpha != 0) {
                    val document = documentReference.get()
                    if (document != null) {
                        val pathObject =
                            document.createPathObject(pdfPoint) ?: continue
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
            // Vertices and dash style are written on the still-open annotation, and close comes
            // last.
            annot.setVertices(pdfPoints.toList())
            AnnotationDashStyles.applyDashStyle(lineStyle, strokeWidth, annot)

            annot.close()
        }
    }

}
