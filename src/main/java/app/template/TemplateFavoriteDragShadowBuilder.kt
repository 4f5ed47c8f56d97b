/*
 * Builds the drag shadow for a favorite thumbnail. It fills the area where the image is drawn,
 * then lets the default builder draw the view itself. The shadow takes the full size of the view,
 * with the touch point at its centre, so a 200 by 300 view gives a 200 by 300 shadow held at (100,
 * 150).
 */
package app.template

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import com.belvirix.flexcilnote.ui.template.TemplateFavoriteShadowImageView

class TemplateFavoriteDragShadowBuilder(view: View) : View.DragShadowBuilder(view) {

    private val bounds = RectF()
    private val paint = Paint()

    override fun onDrawShadow(canvas: Canvas) {
        this.paint.setAntiAlias(true)
        val templateFavoriteShadowImageView = this.view as? TemplateFavoriteShadowImageView
        if (templateFavoriteShadowImageView != null && templateFavoriteShadowImageView.drawable != null) {
            this.bounds.set(
                0.0f,
                0.0f,
                templateFavoriteShadowImageView.drawable!!.intrinsicWidth.toFloat(),
                templateFavoriteShadowImageView.drawable!!.intrinsicHeight.toFloat()
            )
            // The drawable's intrinsic size is mapped through the image matrix to where it appears
            // in the view. A drawable with no intrinsic width falls back to thumbnailRect, or to
            // an empty rectangle.
            if (this.bounds.width() > 0.0f) {
                templateFavoriteShadowImageView.imageMatrix?.mapRect(this.bounds)
            } else {
                this.bounds.set(templateFavoriteShadowImageView.thumbnailRect ?: RectF())
            }
            this.paint.style = Paint.Style.FILL
            // An alpha of zero makes the filled rectangle transparent.
            this.paint.color = Color.argb(0.0f, 1.0f, 1.0f, 1.0f)
            canvas.drawRect(this.bounds, this.paint)
        }
        super.onDrawShadow(canvas)
    }

    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint)
        val width = this.view.width
        val height = this.view.height
        outShadowSize?.set(width, height)
        outShadowTouchPoint?.set(width / 2, height / 2)
    }
}
