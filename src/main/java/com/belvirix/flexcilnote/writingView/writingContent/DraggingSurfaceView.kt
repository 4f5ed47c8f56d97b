/*
 * Draws the image being dragged over the writing view. The image sits on a white backing rectangle
 * with a blurred grey shadow. An add badge appears at its top-right corner while canDrop is set.
 * The frame in rectBitmap comes from draggingPos and the bitmap's size, either through
 * updateRectBitmap or directly through the dragFrame setter. clearDraggingImage recycles the
 * bitmap and hides the view.
 */
package com.belvirix.flexcilnote.writingView.writingContent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import colors.ColorBlend
import app.viewmode.ColorFilterMode
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics
import app.settings.ConfigManager

open class DraggingSurfaceView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    var paint = Paint()

    var draggingImage: Bitmap? = null
    var draggingPos = PointF(0f, 0f)
    var rectBitmap = RectF(0f, 0f, 0f, 0f)

    /**
     * The shadow's blur radius: 20 density units, converted to pixels.
     */
    val shadowSize = 20 * ViewMetrics.density
    var canDrop = false
    val blurMaskFilter = BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.NORMAL)

    init {
        // The whole view is drawn at 60% opacity, including the image, its backing and its shadow.
        alpha = 0.6f
    }

    var addImage: Bitmap? = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_dragging_add)

    fun clearDraggingImage() {
        // The frame is recomputed before the bitmap is recycled, while its size can still be read.
        // After the bitmap is gone, the frame stays as it was.
        updateRectBitmap()
        draggingImage?.recycle()
        draggingImage = null
        visibility = View.INVISIBLE
        invalidate()
    }

    /**
     * The frame is the bitmap's pixel size placed at draggingPos. With no image, rectBitmap keeps
     * its previous value.
     */
    fun updateRectBitmap() {
        draggingImage?.let {
            rectBitmap = RectF(
                draggingPos.x,
                draggingPos.y,
                draggingPos.x + it.width,
                draggingPos.y + it.height
            )
        }
    }

    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val draggingImage = this.draggingImage ?: return

        // The viewer's colour filter mode tints everything this draw paints, including the backing
        // and the badge.
        val theme = ConfigManager.instance.currentColorFilterMode()
        if (theme != ColorFilterMode.NORMAL.value) {
            paint.colorFilter = ColorBlend.createColorFilter(theme)
        }

        // Each edge moves by one density unit, so the shadow lies one unit right of and below the
        // image.
        val shadowRect = RectF(rectBitmap)
        shadowRect.left += ViewMetrics.density
        shadowRect.top += ViewMetrics.density
        shadowRect.right += ViewMetrics.density
        shadowRect.bottom += ViewMetrics.density

        paint.isAntiAlias = true
        paint.strokeWidth = ViewMetrics.density
        paint.style = Paint.Style.FILL
        paint.maskFilter = blurMaskFilter
        paint.color = Color.argb(0.7f, 0.6f, 0.6f, 0.6f)
        canvas.drawRect(shadowRect, paint)

        paint.maskFilter = null
        paint.color = Color.argb(1f, 1f, 1f, 1f)

        canvas.drawRect(rectBitmap, paint)
        canvas.drawRect(rectBitmap, paint)

        canvas.drawBitmap(draggingImage, draggingPos.x, draggingPos.y, paint)

        // The badge overlaps the frame's top-right corner by two thirds of its size, using integer
        // division. For a 30-pixel badge, 30 / 3 * 2 = 20, so it extends 20 pixels into the frame
        // and 10 beyond it.
        if (canDrop && addImage != null) {

            val offsetX: Float = rectBitmap.right - (addImage!!.width / 3 * 2)
            val offsetY: Float = rectBitmap.top - (addImage!!.height / 3 * 2)

            canvas.drawBitmap(addImage!!, offsetX, offsetY, paint)

        }

        // The paint is shared between draws, and the filter is only set when the mode is not
        // NORMAL. Resetting it here stops a previous mode's filter from carrying into later draws.
        paint.colorFilter = null
    }

    // The names the writing fragment drives the drag image by.

    /** Shows whether the drop point accepts the dragged object (the add badge). */
    @JvmName("updateCanDrop")
    fun setCanDrop(value: Boolean) {
        canDrop = value
        invalidate()
    }

    fun clear() = clearDraggingImage()

    val dragBitmap: Bitmap? get() = draggingImage

    /** Where the drag image is drawn; setting it moves the image's top-left corner there. */
    var dragFrame: RectF
        get() = RectF(rectBitmap)
        set(value) {
            // Only the corner places the bitmap, which is always drawn at its own size. A frame of
            // a different size changes the backing rectangle but not the image.
            draggingPos = PointF(value.left, value.top)
            rectBitmap = RectF(value)
        }

    fun updateDragRegion() = updateRectBitmap()
}
