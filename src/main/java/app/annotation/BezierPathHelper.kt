/*
 * Appends one curved segment to a PDF path. A quadratic curve given in view coordinates is raised
 * to the equivalent cubic, its three points are mapped into page space, and the cubic is added to
 * the path object.
 */
package app.annotation

import android.graphics.PointF
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.PdfPathObject
import com.belvirix.androidpdfium.util.Rect

object BezierPathHelper {
    fun addBezier(
        pathObject: PdfPathObject,
        pageInfo: PdfPageInfo,
        viewBounds: Rect,
        _point0: PointF,
        _point1: PointF,
        _point2: PointF
    ) {
        // control points of the cubic curve equal to the quadratic one through _point1
        val point0 = PointF(
            (_point1.x - _point0.x) * 2.0f / 3.0f + _point0.x,
            (_point1.y - _point0.y) * 2.0f / 3.0f + _point0.y
        )
        // The second control point lies two thirds of the way from the end point toward _point1.
        // For example, _point0 (0,0), _point1 (3,3) and _point2 (6,0) give controls (2,2) and
        // (4,2).
        val point1 = PointF(
            (_point1.x - _point2.x) * 2.0f / 3.0f + _point2.x,
            (_point1.y - _point2.y) * 2.0f / 3.0f + _point2.y
        )

        // converter
        val pt2 = CoordinateConverter.toPointFromPointF(_point2)
        val pt0 = CoordinateConverter.toPointFromPointF(point0)
        val pt1 = CoordinateConverter.toPointFromPointF(point1)

        // convert
        val dst0 = CoordinateConverter.convertViewPointToPdf(pt0, pageInfo, viewBounds)
        val dst1 = CoordinateConverter.convertViewPointToPdf(pt1, pageInfo, viewBounds)
        val dst2 = CoordinateConverter.convertViewPointToPdf(pt2, pageInfo, viewBounds)
        // If any conversion returns null, nothing is appended. _point0 itself is never added here.
        if (dst0 != null && dst1 != null && dst2 != null) {
            pathObject.bezierTo(dst0, dst1, dst2)
        }
    }
}
