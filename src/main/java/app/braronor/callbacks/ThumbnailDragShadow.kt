/*
 * Draws a page thumbnail drag shadow. Up to four outlined white rectangles are stacked behind the
 * thumbnail, then the view is drawn on top with a gray border. The shadow metrics enlarge the
 * canvas to fit the stack, and onDrawShadow reuses three preallocated fields on every draw.
 */
package app.braronor.callbacks

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.pdfNavigation.NavPageThumbnailImageView

/** DragShadowBuilder that renders a page thumbnail with a stacked-page effect. */
class ThumbnailDragShadow(
    view: View,
    private val pageCount: Int,
    @Suppress("UNUSED_PARAMETER") touchIndex: Int
) : View.DragShadowBuilder(view) {
    private val pageRect = RectF()
    private val shadowRect = RectF()
    private val shadowPaint = Paint()

    override fun onProvideShadowMetrics(outSize: Point?, outTouchPoint: Point?) {
        super.onProvideShadowMetrics(outSize, outTouchPoint)
        // Each side grows by 24 line widths to leave room for the offset stack. With LINE_WIDTH 2
        // and a 100x140 view, the shadow is 148x188 and the touch point is (74, 94).
        val w = view.width + (ViewMetrics.LINE_WIDTH * 24).toInt()
        val h = view.height + (ViewMetrics.LINE_WIDTH * 24).toInt()
        outSize?.set(w, h)
        outTouchPoint?.set(w / 2, h / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        val lineWidth = ViewMetrics.LINE_WIDTH
        shadowPaint.strokeWidth = lineWidth
        shadowPaint.isAntiAlias = true
        // The view and its border are drawn shifted by two line widths.
        val offset = lineWidth * 2

        val pageImageView = view as? NavPageThumbnailImageView
        if (pageImageView != null && pageImageView.drawable != null) {
            pageRect.set(
                0f, 0f,
                pageImageView.drawable!!.intrinsicWidth.toFloat(),
                pageImageView.drawable!!.intrinsicHeight.toFloat()
            )
            // If the drawable has a width, its intrinsic bounds are mapped through the image
            // matrix into view coordinates. Otherwise the view's own pageRect is used, or an empty
            // rect.
            if (pageRect.width() > 0) {
                pageImageView.imageMatrix?.mapRect(pageRect)
            } else {
                pageRect.set(pageImageView.pageRect ?: RectF())
            }

            // Draw stacked page shadows (white fill + border)
            shadowRect.set(pageRect)
            // The stack is drawn from back to front, each step 3 line widths closer. With
            // lineWidth 1 and 5 pages there are 4 rects, offset by 14, 11, 8 and 5. With 0 pages
            // nothing is drawn.
            val shadowCount = minOf(4, pageCount)
            val shadowStep = lineWidth * 3f * shadowCount
            shadowRect.offset(offset + shadowStep, offset + shadowStep)
            for (i in 0 until shadowCount) {
                shadowPaint.style = Paint.Style.FILL
                shadowPaint.color = Color.argb(1f, 1f, 1f, 1f)
                canvas.drawRect(shadowRect, shadowPaint)
                shadowPaint.style = Paint.Style.STROKE
                shadowPaint.color = Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
                canvas.drawRect(shadowRect, shadowPaint)
                shadowRect.offset(-lineWidth * 3f, -lineWidth * 3f)
            }
        }

        // The translation is undone after drawing, so the canvas returns to its original origin.
        // If the view is not a page thumbnail, pageRect keeps its last value for the border.
        canvas.translate(offset.toFloat(), offset.toFloat())
        super.onDrawShadow(canvas)
        shadowPaint.style = Paint.Style.STROKE
        shadowPaint.color = Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
        canvas.drawRect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom, shadowPaint)
        canvas.translate(-offset.toFloat(), -offset.toFloat())
    }
}
