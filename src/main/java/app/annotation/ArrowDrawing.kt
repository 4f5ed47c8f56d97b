/*
 * Writes an arrow as an ink annotation on a PDF page, or paints it onto a flattening canvas when
 * flattenInfo and a live DrawingShape are both present. Points are converted from view to PDF
 * coordinates through pageInfo and viewBound, then the widened bounding box, color, width and ink
 * list are set on the annotation. When the document can create a path object, the shaft and two
 * barbs are added to it (only for exactly two points) and it is appended to the annotation. Dash
 * style is applied and the annotation is closed; nothing happens unless documentRef and pageRef
 * are both set.
 */
package app.annotation

import android.graphics.Color
import app.control.AnnotationDashStyles
import app.drawing2.StrokePoint
import annotation.DrawingShape
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfAnnotationSubTypes
import com.belvirix.androidpdfium.PdfBlendMode
import com.belvirix.androidpdfium.PdfFillModes
import com.belvirix.androidpdfium.PdfLineCaps
import com.belvirix.androidpdfium.PdfLineJoins
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.PointF
import com.belvirix.androidpdfium.util.Rect
import geometry.GeometryUtils

/**
 * All arguments go to the nine-argument ShapeDrawing constructor, which copies points into a new
 * mutable list.
 */
class ArrowDrawing(type: Int, lineStyle: Int, width: Float, strokeColor: Int, fillColor: Int, points: MutableList<StrokePoint>, extraId: Int?, shapeType: Int, timestamp: Double) :
    ShapeDrawing(type, lineStyle, width, strokeColor, fillColor, points, extraId, shapeType, timestamp) {
    override fun draw(
        pageInfo: PdfPageInfo,
        viewBound: Rect
    ) {
        // Both references are needed: the page creates the annotation and the document creates the
        // path object.
        if (documentRef == null || pageRef == null) {
            return
        }
        // An empty point list leaves no bounds to measure, so no annotation is made.
        if (points.size <= 0) {
            return
        }

        // If shapeRef no longer yields a DrawingShape, the code falls through and writes a normal
        // annotation even though flattenInfo is set.
        if (flattenInfo != null) {
            val shape = shapeRef?.get() as? DrawingShape
            if (shape != null) {
                ShapeDrawing.drawFlattened(flattenInfo!!, shape)
                return
            }
        }

        // The packed ARGB int is split into 0–255 channels for the PDF library's Color type.
        val color = this.strokeColor
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val alpha = Color.alpha(color)

        val bounds = GeometryUtils.boundsOfPointList(points)
        val width = this.strokeWidth
        // The inset covers the arrowhead, which reaches 2·width back and 2·width sideways, plus
        // half the stroke width.
        val inset = -(2 * width + width / 2)
        bounds.inset(inset, inset)

        val page = pageRef?.get()
        if (page != null) {
            // The ink list holds every converted point, while the arrow's look comes from the path
            // object appended later.
            val annotation = page.createAnnot(PdfAnnotationSubTypes.INK)
            if (annotation != null)  {
                val inkPoints = mutableListOf<PointF>()

                // Points whose conversion returns null are skipped, so inkPoints can be shorter
                // than points.
                val iterator = points.iterator()
                while (iterator.hasNext()) {
                    val point = iterator.next()
                    val pdfNativePoint = TransformationHelper.convertViewPointToPDFPoint(
                        com.belvirix.androidpdfium.util.Point(
                            point.x,
                            point.y
                        ), pageInfo, viewBound)

                    if (pdfNativePoint != null) {
                        inkPoints.add(
                            PointF(pdfNativePoint.x, pdfNativePoint.y)
                        )
                    }
                }

                // The second point, the tip when there are two points, is where the path object
                // starts; with one point a default StrokePoint is used instead.
                val pointF = points.getOrNull(1)
                val arrowPoints: MutableList<android.graphics.PointF> = mutableListOf(
                    android.graphics.PointF(), android.graphics.PointF(), android.graphics.PointF()
                )
                arrowPoints[0] = CoordinateConverter.toPointF(pointF ?: StrokePoint())

                // If the view rect can't be converted, setRect is skipped.
                val pdfRect = CoordinateConverter.convertViewRectToPdf(
                    CoordinateConverter.toRectFromRectF(bounds), pageInfo, viewBound
                )
                if (pdfRect != null) {
                    annotation.setRect(pdfRect)
                }

                // The type number is stored under a custom key next to the standard fields.
                annotation.setNumberValue("BelvirixType", type)

                val viewPoint = CoordinateConverter.toPointFromPointF(arrowPoints[0])

                annotation.setInkList(mutableListOf(inkPoints))

                annotation.setColor(PdfAnnotationColorTypes.Color, com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                annotation.setLineWidth(width)

                // The path object is built only when the start point converts and the document is
                // still held; otherwise the annotation keeps just its ink list, color, width and
                // dash style.
                val pdfPoint = CoordinateConverter.convertViewPointToPdf(viewPoint, pageInfo, viewBound)
                if (pdfPoint != null) {
                    val path = documentRef?.get()?.createPathObject(pdfPoint)
                    if (path != null) {
                        path.setStrokeColor(com.belvirix.androidpdfium.util.Color(red, green, blue, alpha))
                        path.setStrokeWidth(width)
                        // No fill; the second argument turns stroking on.
                        path.setDrawMode(PdfFillModes.NONE, true)

                        path.setLineCap(PdfLineCaps.ROUND)

                        path.setLineJoin(PdfLineJoins.ROUND)
                        // With any count other than two, the path object holds only its start
                        // point and no arrow lines.
                        if (points.size == 2) {
                            val startPoint = CoordinateConverter.toPointF(points[0])
                            val endPoint = CoordinateConverter.toPointF(points[1])

                            val startViewPoint = CoordinateConverter.toPointFromPointF(startPoint)
                            val endViewPoint = CoordinateConverter.toPointFromPointF(endPoint)

                            val startPointPdfNative = CoordinateConverter.convertViewPointToPdf(
                                startViewPoint, pageInfo, viewBound
                            )

                            val endPointPdfNative = CoordinateConverter.convertViewPointToPdf(
                                endViewPoint, pageInfo, viewBound
                            )

                            // Direction and head size are worked out in view coordinates, and each
                            // head point is converted on its own, so the head is sized in view
                            // units.
                            if (startPointPdfNative != null && endPointPdfNative != null) {

                                val dx = endPoint.x - startPoint.x
                                val dy = endPoint.y - startPoint.y
                                // Equal start and end points give distance 0; the direction is
                                // then taken as zero, so the head points fall on the tip.
                                val distance = Math.sqrt(((dx * dx) + (dy * dy)).toDouble())
                                
                                // The head reaches back and out to each side by twice the stroke
                                // width, so its total spread is four widths.
                                val arrowLength = 2.0f * width
                                val arrowWidth = arrowLength
                                
                                // 화살표 방향에 수직인 벡터들 계산
                                val dirX = if (distance > 0) dx.toDouble() / distance else 0.0
                                val dirY = if (distance > 0) dy.toDouble() / distance else 0.0
                                // (dirY, -dirX) is the direction turned a quarter turn; its sign
                                // only decides which side arrow1 falls on.
                                val perpX = dirY
                                val perpY = -dirX
                                
                                // 한쪽 화살촉 지점들 계산
                                val arrowBackX = endPoint.x - arrowLength * dirX
                                val arrowBackY = endPoint.y - arrowLength * dirY
                                
                                // 양쪽 화살촉 지점 계산
                                val arrow1X = arrowBackX + arrowWidth * perpX
                                val arrow1Y = arrowBackY + arrowWidth * perpY
                                val arrow2X = arrowBackX - arrowWidth * perpX
                                val arrow2Y = arrowBackY - arrowWidth * perpY
                                
                                // Example: start (0,0), end (10,0), width 2 gives dir (1,0), perp
                                // (0,-1), back (6,0), arrow1 (6,-4) and arrow2 (6,4).
                                val ar1 = android.graphics.PointF(arrow1X.toFloat(), arrow1Y.toFloat())
                                val ar2 = android.graphics.PointF(arrow2X.toFloat(), arrow2Y.toFloat())

                                // 메인 화살표 선 그리기
                                path.moveTo(startPointPdfNative)
                                path.lineTo(endPointPdfNative)

                                // 한쪽 화살촉 그리기
                                val arrowBackNative = CoordinateConverter.convertViewPointToPdf(
                                    CoordinateConverter.toPointFromPointF(android.graphics.PointF(arrowBackX.toFloat(), arrowBackY.toFloat())), pageInfo, viewBound
                                )
                                if (arrowBackNative != null) {
                                    path.moveTo(arrowBackNative)
                                }
                                
                                // Each barb is its own subpath starting at the tip, so shaft and
                                // barbs meet only there.
                                path.moveTo(endPointPdfNative)
                                val arrow1Native = CoordinateConverter.convertViewPointToPdf(
                                    CoordinateConverter.toPointFromPointF(ar1), pageInfo, viewBound
                                )
                                // A barb whose point fails to convert is left out, while the other
                                // barb is still drawn.
                                if (arrow1Native != null) {
                                    path.lineTo(arrow1Native)
                                }
                                
                                path.moveTo(endPointPdfNative)
                                val arrow2Native = CoordinateConverter.convertViewPointToPdf(
                                    CoordinateConverter.toPointFromPointF(ar2), pageInfo, viewBound
                                )
                                if (arrow2Native != null) {
                                    path.lineTo(arrow2Native)
                                }
                                
                                path.closePath()
                            }
                        }
                        // The round join is set on the annotation as well as on the path object.
                        annotation.setLineJoin(PdfLineJoins.ROUND)

                        path.setBlendMode(PdfBlendMode.NORMAL)

                        // The path object becomes part of the annotation's content.
                        annotation.appendObject(path)
                        annotation.removeObject(0)
                        // shapeType is written under a second custom key, and only when a path
                        // object was created.
                        annotation.setIntValue("BelvirixShapeType", shapeType)
                    }
                }

                inkPoints.clear()
                arrowPoints.clear()

                // The dash style comes from lineStyle and width and is applied whether or not a
                // path object was made.
                AnnotationDashStyles.applyDashStyle(lineStyle, width, annotation)

                // Reached on every path once the annotation exists, so the annotation is closed
                // even when conversions fail.
                annotation.close()
            }
        }

    }
}
