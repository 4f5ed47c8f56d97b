/*
 * Builds the drag shadow for a sticker: the dragged ImageView drawn slightly offset, with a round
 * badge near the image's top-right corner showing the item's 1-based position.
 * onProvideShadowMetrics sizes the shadow, and onDrawShadow paints into a canvas of that size.
 */
package app.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import app.control.ViewMetrics
import com.belvirix.flexcilnote.edu.R

class StickerDragShadowBuilder(
    view: View,
    val position: Int,
    val context: Context
) : View.DragShadowBuilder(view) {

    val iconBounds = RectF()
    val badgeBounds = RectF()
    val paint = Paint()

    override fun onProvideShadowMetrics(shadowSize: Point?, touchPoint: Point?) {
        super.onProvideShadowMetrics(shadowSize, touchPoint)
        // The shadow is 26 dp larger than the view in each direction, leaving room for the badge
        // and the offset. The finger holds its center.
        val width = view.width + (ViewMetrics.density * 26).toInt()
        val height = view.height + (ViewMetrics.density * 26).toInt()
        shadowSize?.set(width, height)
        touchPoint?.set(width / 2, height / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        paint.strokeWidth = ViewMetrics.density
        paint.isAntiAlias = true
        val strokeSize = ViewMetrics.density * 2
        // Anything other than an ImageView with a drawable leaves the shadow blank.
        val imageView = view as? ImageView ?: return

        imageView.drawable?.let {
            iconBounds.set(0f, 0f, it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat())
            // Intrinsic bounds are mapped through the image matrix to where the image sits in the
            // view. A drawable with no positive intrinsic width skips the mapping.
            if (iconBounds.width() > 0) {
                imageView.imageMatrix?.let {
                    it.mapRect(iconBounds)
                }
            }

            badgeBounds.set(iconBounds)
            // The badge anchor is the image bounds shifted by the stroke size plus 12 dp. At
            // density 2 that is 4 + 24 = 28 px right and down.
            badgeBounds.offset(strokeSize + ViewMetrics.density * 12, strokeSize + ViewMetrics.density * 12)

            val badgeRadius = ViewMetrics.spacingMedium * 2.5f
            paint.style = Paint.Style.FILL
            paint.color = context.getColor(R.color.color_sticker_drag_bg)
            val textPaint = Paint().apply {
                textAlign = Paint.Align.CENTER
                color = context.getColor(R.color.color_sticker_drag_text)
                textSize = 28f
            }

            // The badge is drawn before the view, so the image covers any part of the circle it
            // overlaps.
            canvas.drawCircle(badgeBounds.right, badgeBounds.top, badgeRadius, paint)

            // position is 0-based, so the first item reads 1. The 8 px lowers the baseline toward
            // the circle's center.
            canvas.drawText((position + 1).toString(), badgeBounds.right, badgeBounds.top + 8f, textPaint)

            // The view is drawn shifted by the stroke size, then the shift is undone so the canvas
            // is returned as received.
            canvas.translate(strokeSize, strokeSize)
            super.onDrawShadow(canvas)
            canvas.translate(-strokeSize, -strokeSize)
        }
    }
}
