/*
 * Converts a PDF markup annotation into an InkAnnotation whose rects are fractions of the page
 * width. The annotation rect is first mapped into view space. Each attachment quad is then mapped
 * point by point and reduced to its bounding box. Quads that overlap the annotation rect go into
 * rectList. A quad that misses it either adds the whole annotation rect (270° pages) or becomes
 * the placement rect. When no placement rect results, a small marker box is placed beside the
 * annotation.
 */
package annotation2

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF

import annotation.InkAnnotation
import app.drawing.model.AnnotationType
import app.drawing2.PageRect
import geometry.GeometryUtils

import com.belvirix.androidpdfium.PdfAnnotation
import com.belvirix.androidpdfium.PdfAnnotationColorTypes
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfRotation
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect

import kotlin.math.max
import kotlin.math.min

object HighlightConverter {
    // Stroke width and size of the marker box placed beside a markup with no usable rect, as
    // fractions of the page width.
    private const val DEFAULT_STROKE_WIDTH = 0.002f
    private val DEFAULT_SIZE = SizeF(0.03f, 0.03f)

    /**
     * Builds a markup InkAnnotation of [type] (highlighter, or ball pen for underlines). rectList
     * holds one rect per usable attachment quad, and
     * rectF holds a separate placement rect. Returns null when the annotation rect cannot be
     * mapped to the view.
     */
    fun createHighlightAnnotation(
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        annotation: PdfAnnotation,
        type: AnnotationType = AnnotationType.annotationHighlighter
    ): InkAnnotation? {
        val annotationBoundary = Rect(0f, 0f, 0f, 0f)
        annotation.getRect(annotationBoundary)

        // A null view rect means the annotation cannot be placed, so no annotation is produced.
        val boundaryInView = TransformationHelper.convertPDFRectToViewRect(annotationBoundary, pageInfo, viewBounds)
            ?: return null

        // Every view coordinate below is divided by this value, so results are fractions of the
        // page width; a zero width falls back to 1 to avoid dividing by zero.
        val scale = pageInfo.width.takeIf { it != 0f } ?: 1f

        val rotation = pageInfo.savedRotation

        annotation.hasKey("BelvirixType")

        val defaultColor = Color.argb(255, 0, 0, 0)
        val foundColor = annotation.getColor(PdfAnnotationColorTypes.Color)
        // Alpha is capped at 254, so a fully opaque 255 becomes 254; with no color the markup is
        // opaque black.
        val colorId = if (foundColor != null) {
            Color.argb(
                min(254, foundColor.a),
                foundColor.r,
                foundColor.g,
                foundColor.b
            )
        } else {
            defaultColor
        }

        // A missing or null BelvirixText becomes the empty string.
        val annotationData = if (annotation.hasKey("BelvirixText")) {
            annotation.getStringValue("BelvirixText") ?: ""
        } else {
            ""
        }

        var rectF = RectF(0f, 0f, 0f, 0f)
        val rectList = mutableListOf<RectF>()

        val attachmentPointCount = annotation.getAttachmentPointsCount()
        // Each index is one quad of four points; a quad whose points cannot all be converted is
        // skipped, because return@let leaves only this lambda and the loop goes on.
        for (i in 0L until attachmentPointCount) {
            annotation.getAttachmentPoints(i)?.let { points ->
                val startPoint = Point(points.x1, points.y1)
                val endPoint = Point(points.x2, points.y2)
                val startPoint2 = Point(points.x3, points.y3)
                val endPoint2 = Point(points.x4, points.y4)

                val pdfPoint1 = TransformationHelper.convertPDFPointToViewPoint(startPoint, pageInfo, viewBounds) ?: return@let
                val pdfPoint2 = TransformationHelper.convertPDFPointToViewPoint(endPoint, pageInfo, viewBounds) ?: return@let
                val pdfPoint3 = TransformationHelper.convertPDFPointToViewPoint(startPoint2, pageInfo, viewBounds) ?: return@let
                val pdfPoint4 = TransformationHelper.convertPDFPointToViewPoint(endPoint2, pageInfo, viewBounds) ?: return@let

                // Bounding box of the four view points; e.g. (10,20), (50,20), (10,30), (50,30)
                // give minX 10, minY 20, width 40, height 10.
                val minX = min(min(pdfPoint1.x, pdfPoint2.x), min(pdfPoint3.x, pdfPoint4.x))
                val minY = min(min(pdfPoint1.y, pdfPoint2.y), min(pdfPoint3.y, pdfPoint4.y))
                val width = max(max(pdfPoint1.x, pdfPoint2.x), max(pdfPoint3.x, pdfPoint4.x)) - minX
                val height = max(max(pdfPoint1.y, pdfPoint2.y), max(pdfPoint3.y, pdfPoint4.y)) - minY

                val rectFromPage = PageRect(minX, minY, width, height)

                val pdfRect = GeometryUtils.normalizeRect(rectFromPage.toRectF())
                val boundsRect = RectF(
                    boundaryInView.left,
                    boundaryInView.top,
                    boundaryInView.right,
                    boundaryInView.bottom
                )

                // Only quads overlapping the annotation's own view rect are kept as markup rects;
                // edges are reordered so left ≤ right and top ≤ bottom before scaling, e.g. left
                // 60 on a 600-wide page becomes 0.1.
                if (RectF.intersects(GeometryUtils.normalizeRect(boundsRect), pdfRect)) {
                    val left = min(pdfRect.left, pdfRect.right)
                    val right = max(pdfRect.left, pdfRect.right)
                    val top = min(pdfRect.top, pdfRect.bottom)
                    val bottom = max(pdfRect.top, pdfRect.bottom)

                    val start = PointF(left, top)
                    val end = PointF(right, bottom)
                    rectList.add(RectF(start.x / scale, start.y / scale, end.x / scale, end.y / scale))
                } else {
                    when (rotation) {
                        // On 270° pages a non-overlapping quad contributes the whole annotation
                        // rect instead, ordered and scaled the same way.
                        PdfRotation.ROTATION_270 -> {
                            val left = min(boundaryInView.left, boundaryInView.right)
                            val right = max(boundaryInView.left, boundaryInView.right)
                            val top = min(boundaryInView.top, boundaryInView.bottom)
                            val bottom = max(boundaryInView.top, boundaryInView.bottom)
                            val start = PointF(left, top)
                            val end = PointF(right, bottom)
                            rectList.add(
                                RectF(
                                    start.x / scale,
                                    start.y / scale,
                                    end.x / scale,
                                    end.y / scale
                                )
                            )
                        }
                        else -> {
                            // Each non-overlapping quad on other rotations overwrites rectF, so
                            // only the last such quad sets the placement rect.
                            rectF = GeometryUtils.divideRect(pdfRect, scale)
                        }
                    }
                }
            }
        }

        // place a default-sized rect beside the annotation when no usable rect was found
        if (rectF.isEmpty ||
            rectF.width().isInfinite() ||
            rectF.height().isInfinite()
        ) {
            // With scale 600: lineWidth 1.2, width and height 18.
            val lineWidth = DEFAULT_STROKE_WIDTH * scale
            val defaultSize = DEFAULT_SIZE
            val width = defaultSize.width * scale
            val height = defaultSize.height * scale

            var left = min(boundaryInView.left, boundaryInView.right)
            val right = max(boundaryInView.left, boundaryInView.right)
            val top = min(boundaryInView.top, boundaryInView.bottom)

            // The box needs two box widths of room to its left; e.g. left 20 with xOffset 36 goes
            // below zero, so left becomes 0.6 + 36 = 36.6.
            val xOffset = width + width
            if ((left - xOffset) < 0f) {
                left = (lineWidth / 2) + xOffset
            }
            val center = 0.45f * scale

            // Left of 0.45 of the page width puts the box to the left of the annotation (36.6 − 18
            // − 1.2 = 17.4); otherwise it goes to the right edge, pulled back to 600 − 36.6 =
            // 563.4 when two box widths past right would leave the page, then shifted by
            // lineWidth.
            if (left < center) {
                left = left - width - lineWidth
            } else {
                if ((right + (width + width)) > scale) {
                    val adjusted = (lineWidth / 2) + width + width
                    left = scale - adjusted
                } else {
                    left = right
                }
                left += lineWidth
            }

            // The box starts one lineWidth above the annotation's top.
            val spaceRect = PageRect(left, top - lineWidth, width, height).toRectF()
            // scale is never zero here, so divisor always equals scale and the box becomes
            // page-width fractions.
            val divisor = if (scale == 0f) 1f else scale
            rectF = RectF(
                spaceRect.left / divisor,
                spaceRect.top / divisor,
                spaceRect.right / divisor,
                spaceRect.bottom / divisor
            )
        }

        return InkAnnotation(
            type,
            colorId,
            0f,
            annotationData,
            ArrayList(rectList),
            rectF,
            0.0
        )
    }
}
