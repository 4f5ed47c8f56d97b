/*
 * Converts between the app's point and rectangle types and the PDF library's types. It also maps
 * view-space points and rectangles into PDF page space through the library's transformation
 * helper, passing the page info and view bounds through unchanged. Every conversion here is
 * stateless, and the page-space ones return null whenever the helper does.
 */
package app.annotation

import android.graphics.PointF
import android.graphics.RectF
import app.drawing2.PageRect
import app.drawing2.StrokePoint
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.TransformationHelper
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect

object CoordinateConverter {

    fun toPoint(point: StrokePoint): Point {
        return Point(
            point.getX(),
            point.getY()
        )
    }

    fun toPointF(point: StrokePoint): PointF {
        return PointF(
            point.getX(),
            point.getY()
        )
    }

    // PageRect is given as origin and size
    fun toRect(rect: PageRect): Rect {
        // For example, x 10, y 20, width 30 and height 40 become left 10, top 20, right 40, bottom
        // 60.
        return Rect(
            rect.getX(),
            rect.getY(),
            rect.getX() + rect.getWidth(),
            rect.getY() + rect.getHeight()
        )
    }

    fun toPointFromPointF(point: android.graphics.PointF): Point {
        return Point(
            point.x,
            point.y
        )
    }

    fun toRectFromRectF(rect: android.graphics.RectF): Rect = rectFToRect(rect)

    fun rectFToRect(rect: android.graphics.RectF): Rect {
        return Rect(
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
        )
    }

    fun convertViewPointToPdf(point: Point, pageInfo: PdfPageInfo, viewBounds: Rect): Point? {
        return TransformationHelper.convertViewPointToPDFPoint(point, pageInfo, viewBounds)
    }

    /**
     * Uses the same mapping as convertViewPointToPdf, repackaged as the library's float point. A
     * failed mapping yields null rather than a point.
     */
    fun toPdfPointF(point: Point, pageInfo: PdfPageInfo, viewBounds: Rect): com.belvirix.androidpdfium.util.PointF? {
        val pdfPoint = convertViewPointToPdf(point, pageInfo, viewBounds) ?: return null
        return com.belvirix.androidpdfium.util.PointF(pdfPoint.x, pdfPoint.y)
    }

    fun convertViewRectToPdf(viewRect: Rect, pageInfo: PdfPageInfo, viewBounds: Rect): Rect? {
        return TransformationHelper.convertViewRectToPDFRect(viewRect, pageInfo, viewBounds)
    }
}
