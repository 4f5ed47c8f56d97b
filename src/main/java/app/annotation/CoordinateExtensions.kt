/*
 * Every extension here passes its receiver and arguments straight to one CoordinateConverter
 * function and adds no logic of its own, so paired names such as convertViewPointToPdf and
 * toPDFPoint, or rectFToRect and toRect, always return the same result.
 */
package app.annotation

import android.graphics.RectF
import com.belvirix.androidpdfium.PdfPageInfo
import com.belvirix.androidpdfium.util.Point
import com.belvirix.androidpdfium.util.Rect

// The CoordinateConverter conversions in the receiver form most annotation writers call them in.

fun Point.convertViewPointToPdf(pageInfo: PdfPageInfo, viewBounds: Rect): Point? =
    CoordinateConverter.convertViewPointToPdf(this, pageInfo, viewBounds)

/**
 * Same conversion as convertViewPointToPdf, including its null result.
 */
fun Point.toPDFPoint(pageInfo: PdfPageInfo, viewBounds: Rect): Point? =
    CoordinateConverter.convertViewPointToPdf(this, pageInfo, viewBounds)

fun android.graphics.PointF.toPointFromPointF(): Point = CoordinateConverter.toPointFromPointF(this)

fun RectF.rectFToRect(): Rect = CoordinateConverter.rectFToRect(this)

fun RectF.toRect(): Rect = CoordinateConverter.rectFToRect(this)

fun Rect.convertViewRectToPdf(pageInfo: PdfPageInfo, viewBounds: Rect): Rect? =
    CoordinateConverter.convertViewRectToPdf(this, pageInfo, viewBounds)

/**
 * Same conversion as convertViewRectToPdf, including its null result.
 */
fun Rect.toPDFRect(pageInfo: PdfPageInfo, viewBounds: Rect): Rect? =
    CoordinateConverter.convertViewRectToPdf(this, pageInfo, viewBounds)

fun app.drawing2.StrokePoint.toPointF(): android.graphics.PointF = CoordinateConverter.toPointF(this)
