/*
 * Draws ink annotations on a Canvas, either as filled pill-shaped highlight bands or as straight
 * ball-pen lines, scaling the stored rectangles by a zoom factor. The public entry points each
 * pick a Paint and an extra rotation, then all lead to drawHighlightWithPaint. That method picks
 * the shape from the annotation's kind and the combined angle. Bands for every stroke are
 * collected into one Path by addHorizontalCapsule or addVerticalCapsule: a combined angle of
 * exactly 0 or 180 gives horizontal bands and any other angle gives vertical ones.
 */
package draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import annotation.InkAnnotation
import app.control.AnnotationDashStyles
import app.control.ViewMetrics
import com.belvirix.androidpdfium.PdfRotation

object HighlightDrawer {

    /**
     * Adds extraAngle to the annotation's own angle, which is read from its scale field, and then
     * chooses the shape. An annotation that is neither highlighter kind draws nothing. The
     * caller's paint is changed in place (its style, and for ball pens its width, cap and path
     * effect), so those settings stay on it after the call.
     */
    fun drawHighlightWithPaint(highlightInfo: InkAnnotation, canvas: Canvas, scale: Float, paint: Paint, extraAngle: Float) {
        val angle = highlightInfo.scale.toFloat()
        val totalAngle = angle + extraAngle
        // Only one 360 is subtracted, so 90 plus 270 gives 0 and is drawn horizontally, while 270
        // plus 270 gives 180.
        val normalizedAngle = if (totalAngle >= 360.0) (totalAngle - 360).toDouble() else totalAngle.toDouble()

        if (highlightInfo.isHighlighter2()) {
            paint.style = Paint.Style.FILL
            val path = Path()
            // Every stroke is appended to a single Path and filled with one drawPath call, so
            // overlapping bands are painted once rather than stacked.
            for (strokeInfo in highlightInfo.paths) {
                val rAngleRect: RectF = strokeInfo.getRotatedBounds(highlightInfo.scale)
                // Scales the bounds into canvas units: left 10 and width 40 at scale 2 give left
                // 20 and right 100.
                val actualDocRect = RectF(
                    rAngleRect.left * scale, 
                    rAngleRect.top * scale, 
                    rAngleRect.left * scale + rAngleRect.width() * scale, 
                    rAngleRect.top * scale + rAngleRect.height() * scale
                )
                if (normalizedAngle == 0.0 || normalizedAngle == 180.0) {
                    addHorizontalCapsule(path, actualDocRect)
                } else {
                    addVerticalCapsule(path, actualDocRect)
                }
            }
            canvas.drawPath(path, paint)
        } else if (highlightInfo.isBallPen) {
            // The width is scaled with the page, and the dash effect is built from this scaled
            // width.
            val strokeW = highlightInfo.getStrokeWidth() * scale
            paint.strokeWidth = strokeW
            paint.strokeCap = AnnotationDashStyles.dashCap(highlightInfo.dashType)
            paint.style = Paint.Style.STROKE
            paint.pathEffect = AnnotationDashStyles.dashEffect(highlightInfo.dashType, strokeW)

            for (strokeInfo in highlightInfo.paths) {
                val rect = strokeInfo.getBounds()
                val actualDocRect = RectF(
                    rect.left * scale, 
                    rect.top * scale, 
                    rect.left * scale + rect.width() * scale, 
                    rect.top * scale + rect.height() * scale
                )

                // Edge the line is drawn along: bottom by default, top when rotated by 90 or 180 degrees
                var lineEdge = actualDocRect.bottom
                val lx: Float
                val ly: Float
                val rx: Float
                val ry: Float

                // At 0 the line runs left to right along the bottom edge; at 180 it runs along the
                // top edge.
                if (normalizedAngle == 0.0 || normalizedAngle == 180.0) {
                    if (normalizedAngle == 180.0) {
                        lineEdge = actualDocRect.top
                    }
                    lx = actualDocRect.left
                    ly = lineEdge
                    rx = actualDocRect.right
                    ry = lineEdge
                } else {
                    // Only exactly 90 switches to the top edge. In this branch the edge value
                    // becomes the x of both endpoints, and left and right become the y range.
                    if (normalizedAngle == 90.0) {
                        lineEdge = actualDocRect.top
                    }
                    lx = lineEdge
                    ly = actualDocRect.left
                    rx = lineEdge
                    ry = actualDocRect.right
                }

                canvas.drawLine(lx, ly, rx, ry, paint)
            }
        }
    }

    /**
     * A non-opaque highlighter colour gets a blend mode: LIGHTEN, which keeps the lighter pixel,
     * for gray colours, and DARKEN, which keeps the darker pixel, for other colours. Opaque
     * colours and ball pens fall through to a plain paint with no extra rotation.
     */
    fun drawHighlight(highlightInfo: InkAnnotation, canvas: Canvas, scale: Float) {
        if (highlightInfo.isHighlighter2()) {
            if (!ViewMetrics.isOpaqueColor(highlightInfo.strokeColor)) {
                val paint = Paint()
                paint.setColor(highlightInfo.strokeColor)
                if (ViewMetrics.isGray(highlightInfo.strokeColor)) {
                    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.LIGHTEN))
                } else {
                    paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.DARKEN))
                }
                drawHighlightWithPaint(highlightInfo, canvas, scale, paint, 0.0f)
                return
            }
        }
        drawHighlightAtAngle(highlightInfo, canvas, scale, 0.0f)
    }

    /**
     * Maps the page rotation to degrees, with any unlisted value counting as 0. A non-opaque
     * highlighter is drawn with the caller's paintBlend; everything else gets a new paint in the
     * stroke colour.
     */
    fun drawHighlightRotated(highlightInfo: InkAnnotation, canvas: Canvas, scale: Float, paintBlend: Paint, pdfRotation: PdfRotation) {
        val extraAngle = when (pdfRotation) {
            PdfRotation.ROTATION_90 -> 90.0f
            PdfRotation.ROTATION_180 -> 180.0f
            PdfRotation.ROTATION_270 -> 270.0f
            else -> 0.0f
        }

        if (highlightInfo.isHighlighter2()) {
            if (!ViewMetrics.isOpaqueColor(highlightInfo.strokeColor)) {
                val paint = Paint()
                paint.setColor(highlightInfo.strokeColor)
                drawHighlightWithPaint(highlightInfo, canvas, scale, paintBlend, extraAngle)
                return
            }
        }
        drawHighlightColor(highlightInfo, canvas, scale, highlightInfo.strokeColor, extraAngle)
    }

    fun drawHighlightAtAngle(highlightInfo: InkAnnotation, canvas: Canvas, scale: Float, angleParam: Float) {
        drawHighlightColor(highlightInfo, canvas, scale, highlightInfo.strokeColor, angleParam)
    }

    /**
     * Creates a new Paint on each call with only its colour set; style and stroke settings are
     * applied in drawHighlightWithPaint.
     */
    fun drawHighlightColor(highlightInfo: InkAnnotation, canvas: Canvas, scale: Float, argb: Int, angleParam: Float) {
        val vPaint = Paint()
        vPaint.setColor(argb)
        drawHighlightWithPaint(highlightInfo, canvas, scale, vPaint, angleParam)
    }

    /**
     * Appends a pill whose rounded ends are at the left and right, with a radius of half the
     * rectangle's height. It works on a copy, so r is left unchanged.
     */
    fun addHorizontalCapsule(path: Path, r: RectF) {
        val capsule = RectF(r)
        val radius = capsule.height() / 2.0f
        // Bezier control-point factor approximating a quarter circle
        val handleMax = radius * 0.5522848f
        // Widens the copy by handleMax on each side: a rectangle 20 high gives radius 10 and
        // handleMax about 5.52, so a width of 100 becomes about 111.05.
        capsule.inset(-handleMax, 0.0f)

        path.moveTo(capsule.left + radius, capsule.bottom)
        path.cubicTo(capsule.left - handleMax, capsule.bottom, capsule.left, capsule.centerY() + handleMax, capsule.left, capsule.centerY())
        path.cubicTo(capsule.left, capsule.centerY() - handleMax, capsule.left + handleMax, capsule.top, capsule.left + radius, capsule.top)
        path.lineTo(capsule.right - radius, capsule.top)
        path.cubicTo(capsule.right + handleMax, capsule.top, capsule.right, capsule.centerY() - handleMax, capsule.right, capsule.centerY())
        path.cubicTo(capsule.right, capsule.centerY() + handleMax, capsule.right - radius + handleMax, capsule.bottom, capsule.right - radius, capsule.bottom)
        path.lineTo(capsule.left - radius, capsule.bottom)
        path.close()
    }

    /**
     * Builds the same pill turned a quarter turn: the rounded ends are at the top and bottom, the
     * radius is half the width, and the copy is lengthened by handleMax at each end.
     */
    fun addVerticalCapsule(path: Path, r: RectF) {
        val capsule = RectF(r)
        val radius = capsule.width() / 2.0f
        // Bezier control-point factor approximating a quarter circle
        val handleMax = radius * 0.5522848f
        capsule.inset(0.0f, -handleMax)

        path.moveTo(capsule.left, capsule.top + radius)
        path.cubicTo(capsule.left, capsule.top - handleMax, capsule.centerX() - handleMax, capsule.top, capsule.centerX(), capsule.top)
        path.cubicTo(capsule.centerX() + handleMax, capsule.top, capsule.right, capsule.top + handleMax, capsule.right, capsule.top + radius)
        path.lineTo(capsule.right, capsule.bottom - radius)
        path.cubicTo(capsule.right, capsule.bottom + handleMax, capsule.centerX() + handleMax, capsule.bottom, capsule.centerX(), capsule.bottom)
        path.cubicTo(capsule.centerX() - handleMax, capsule.bottom, capsule.left, capsule.bottom - handleMax, capsule.left, capsule.bottom - radius)
        path.lineTo(capsule.left, capsule.top + radius)
        path.close()
    }

    /**
     * The rectangles are used as given, with no scaling, and the angle must already be normalized.
     * An empty list returns an empty Path.
     */
    fun buildHighlightPath(rects: ArrayList<RectF>, normalizedAngle: Float): Path {
        val path = Path()
        for (r in rects) {
            if (normalizedAngle == 0.0f || normalizedAngle == 180.0f) {
                addHorizontalCapsule(path, r)
            } else {
                addVerticalCapsule(path, r)
            }
        }
        return path
    }
}
