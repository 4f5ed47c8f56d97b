/*
 * Builds the drag shadow for a template view. When the view is a TemplateCustomShadowImageView
 * with a drawable, it first draws up to four stacked rounded cards, offset toward the lower right,
 * around the image's on-screen rect. It then draws the view itself and a thin outline over the
 * image. onProvideShadowMetrics enlarges the shadow canvas by 24 dp in each dimension so the
 * offset cards fit. The rects and the paint are fields reused on every draw, so each step sets the
 * style and color it needs before drawing.
 */
package app.template

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View

import app.control.ViewMetrics
import com.belvirix.flexcilnote.ui.template.TemplateCustomShadowImageView
import kotlin.math.min

class TemplateDragShadowBuilder(
    val childCount: Int,
    view: View
) : View.DragShadowBuilder(view) {
    val mViewRuler = RectF()
    val mShadowRulerFrame = RectF()
    val mPaint = Paint()

    override fun onDrawShadow(canvas: Canvas) {
        var strokePaint = mPaint

        strokePaint.strokeWidth = ViewMetrics.density * 2
        strokePaint.isAntiAlias = true

        var deltaMargin = ViewMetrics.density * 2
        var view = view
        var customShadowImage: TemplateCustomShadowImageView? = null
        if (view is TemplateCustomShadowImageView) {
            customShadowImage = view
        }
        var viewRuler = mViewRuler
        var totalCount = childCount
        if (customShadowImage != null && customShadowImage!!.drawable != null) {
            // The rect starts as the drawable's intrinsic size in its own coordinates. imageMatrix
            // then maps it to where the view actually draws the image, so the cards line up with
            // the visible picture.
            viewRuler.set(0.0f, 0.0f, customShadowImage.drawable.intrinsicWidth.toFloat(), customShadowImage.drawable.intrinsicHeight.toFloat())

            if (viewRuler.width() > 0.0f) {
                customShadowImage.imageMatrix?.mapRect(viewRuler)
            } else {
                // A drawable with zero intrinsic width has no usable size, so the thumbnail rect
                // is used instead, or an empty rect if there is none.
                viewRuler.set(customShadowImage.thumbnailRect ?: RectF())
            }

            var shadowFrame = mShadowRulerFrame
            shadowFrame.set(viewRuler)

            // Worked example with density 2 and childCount 10: totalCount becomes 4 and dxY =
            // 3*2*4 = 24. The first card sits 4+24 = 28 px right and down. Each pass moves the
            // next card 6 px back, so the cards are drawn at 28, 22, 16 and 10 px.
            totalCount = min(4, totalCount)
            val dxY = 3 * ViewMetrics.density * totalCount.toFloat()
            shadowFrame.offset(deltaMargin + dxY, deltaMargin + dxY)

            for (cnt in 0 until totalCount) {
                // draw bg ruller
                strokePaint.style = Paint.Style.FILL
                // The four float arguments give opaque white. Each card is filled first, then
                // stroked in 80% black at the 2 dp stroke width.
                strokePaint.color = Color.argb(1f, 1f, 1f, 1f)
                canvas.drawRoundRect(shadowFrame, 6f, 6f, strokePaint)

                strokePaint.style = Paint.Style.STROKE
                strokePaint.color = Color.argb(0.8f, 0f, 0f, 0f)
                canvas.drawRoundRect(shadowFrame, 6f, 6f, strokePaint)

                shadowFrame.offset(-3 * ViewMetrics.density, -3 * ViewMetrics.density)
            }
        }

        // The net shift is +deltaMargin. The view is drawn 2 dp up and left, then the canvas moves
        // 4 dp back, so the outline lands 2 dp down and right and is inset 1 dp on each side.
        canvas!!.translate(-deltaMargin, -deltaMargin)
        super.onDrawShadow(canvas)
        canvas!!.translate(2 * deltaMargin, 2 * deltaMargin)

        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = Color.argb(0.8f, 0f, 0f, 0f)
        canvas.drawRoundRect(
            viewRuler.left + ViewMetrics.density,
            viewRuler.top + ViewMetrics.density,
            viewRuler.right - ViewMetrics.density,
            viewRuler.bottom - ViewMetrics.density,
            6f, 6f, strokePaint)
    }

    override fun onProvideShadowMetrics(shadowSize: Point?, touchPoint: Point?) {
        // super fills both points first, and the lines below overwrite them. The touch point is
        // placed at the centre of the enlarged shadow.
        super.onProvideShadowMetrics(shadowSize, touchPoint)
        var width = view.width + (ViewMetrics.density * 24).toInt()
        var height = view.height + (ViewMetrics.density * 24).toInt()
        if (shadowSize != null) {
            shadowSize!!.set(width, height)
        }
        if (touchPoint != null) {
            touchPoint.set(width / 2, height / 2)
        }
    }
}
