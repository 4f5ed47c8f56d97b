/*
 * Builds the drag shadow for a dragged row: a white rounded card wider than the view over a
 * blurred dark shadow, with the view drawn on top and shifted right. onProvideShadowMetrics sizes
 * the shadow area and sets the touch point from dragHandleOffset, and onDrawShadow paints the
 * card, its shadow and the view inside that area.
 */
package app.listeners

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import app.control.ViewMetrics

class ItemDragShadowBuilder(
    view: View,
    private val dragHandleOffset: PointF
) : View.DragShadowBuilder(view) {

    private val backgroundColor: Int = Color.WHITE
    private val paint: Paint = Paint()
    /**
     * The blur radius is half of 3 dp, e.g. 3 px at density 2.
     */
    private val blurFilter: BlurMaskFilter = BlurMaskFilter(
        3.0f * ViewMetrics.density / 2.0f,
        BlurMaskFilter.Blur.NORMAL
    )

    public override fun onDrawShadow(canvas: Canvas) {
        // The card is 24 dp wider than the view, truncated to whole pixels, so at density 2 a 300
        // px view gives 348.
        val width =
            this.view.width.toFloat() + (24.0f * ViewMetrics.density).toInt()
        val height = this.view.height.toFloat()
        // translateX centres the view in the extra width: at density 2, (48 + 6) / 2 = 27 px, and
        // translateY is 3 px.
        val translateX = (((24.0f * ViewMetrics.density) .toInt() + (3.0f * ViewMetrics.density )) / 2.0f )
        val translateY =
            (3.0f * ViewMetrics.density) / 2

        val shadowRect = RectF(
            translateY,
            translateY,
            width + translateY,
            height + translateY
        )

        paint.setStyle(Paint.Style.FILL)
        paint.setColor(Color.argb(0.4f, 0f, 0f, 0f))

        // Draw the shadow effect
        val shadowOffset = RectF(shadowRect)
        shadowOffset.offset(-1.0f, 1.0f) // Adjust shadow
        paint.setMaskFilter(this.blurFilter)
        canvas.drawRoundRect(shadowOffset, 3.0f * ViewMetrics.density, 3.0f * ViewMetrics.density, paint)

        // Draw the background
        paint.setMaskFilter(null)
        paint.setColor(this.backgroundColor)
        canvas.drawRoundRect(shadowRect, 3.0f * ViewMetrics.density, 3.0f * ViewMetrics.density, paint)

        // Apply translation

        canvas.translate(translateX, translateY)
        // super draws the view into the shifted canvas, and the reverse translate restores the
        // canvas afterwards.
        super.onDrawShadow(canvas)
        canvas.translate(-translateX, -translateY)
    }

    public override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)

        // The 24 dp and 3 dp are truncated separately, so at density 2 a 300 by 100 view gives 354
        // by 106, enough for the card drawn at a 3 px offset. A null view throws here.
        val shadowWidth = this.view?.width!! + (24.0f * ViewMetrics.density).toInt() + (3.0f * ViewMetrics.density).toInt()
        val shadowHeight = this.view?.height!! + (3.0f * ViewMetrics.density).toInt()

        outShadowSize?.set(shadowWidth, shadowHeight)

        // The touch point is the shadow centre moved by the handle offset, e.g. 354 / 2 = 177
        // minus an offset of 20 gives 157.
        val touchPointX = (shadowWidth / 2) - dragHandleOffset.x.toInt()
        val touchPointY = (shadowHeight / 2) - dragHandleOffset.y.toInt()

        outShadowTouchPoint?.set(touchPointX, touchPointY)
    }
}
