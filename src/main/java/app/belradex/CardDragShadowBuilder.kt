/*
 * Builds a drag shadow that draws the dragged view centred on a wider rounded card in the given
 * colour, over a blurred dark copy of the card, unless noShadow is set. onProvideShadowMetrics
 * enlarges the shadow bitmap so the card and blur fit, and onDrawShadow lays everything out inside
 * that size.
 */
package app.belradex

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import app.control.ViewMetrics

class CardDragShadowBuilder(view: View, val color: Int, val noShadow: Boolean) : View.DragShadowBuilder(view) {

    val paint = Paint()
    val blurFilter = BlurMaskFilter(3f * ViewMetrics.density / 2f, BlurMaskFilter.Blur.NORMAL)

    override fun onDrawShadow(canvas: Canvas) {
        // With noShadow nothing is drawn, not even the view, although the metrics still report the
        // enlarged size.
        if (noShadow) return

        val height = view.height.toFloat()
        val width = view.width.toFloat() + (24 * ViewMetrics.density).toInt()
        // With density 2: the card spans x 3 to view width + 51, shadowWidth = (6 + 48) / 2 = 27
        // centres the view on it, and shadowOffset 6 is the corner radius.
        val shadowWidth = (3 * ViewMetrics.density + (24 * ViewMetrics.density).toInt()) / 2
        val shadowLength = 3 * ViewMetrics.density / 2
        val shadowOffset = ViewMetrics.density * 3

        paint.setStyle(Paint.Style.FILL)
        paint.setColor(Color.argb(0.4f, 0f, 0f, 0f))

        val rect = RectF(shadowLength, shadowLength, shadowLength+width, shadowLength+height)
        val rect2 = RectF(rect)
        rect2.offset(-1f, 1f)
        paint.setMaskFilter(blurFilter)
        canvas.drawRoundRect(rect2, shadowOffset, shadowOffset, paint)

        paint.setMaskFilter(null)
        paint.setColor(color)
        canvas.drawRoundRect(rect, shadowOffset, shadowOffset, paint)

        canvas.translate( shadowWidth, shadowLength )
        super.onDrawShadow(canvas)
        canvas.translate( -shadowWidth, -shadowLength )
    }

    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
        // At density 2 the bitmap is view width + 54 by view height + 6; the touch point is its
        // centre.
        val width = view.width + ((24*ViewMetrics.density)).toInt() + (3*ViewMetrics.density).toInt()
        val height = view.height + (3*ViewMetrics.density).toInt()
        outShadowSize?.set(width, height)
        outShadowTouchPoint?.set(width/2, height/2)
    }
}
