/*
 * A frame layout that paints a blurred grey shadow, a white page backing and, if selected, a frame
 * around the area its thumbnail image covers, all in onDraw before the children draw over it.
 * onFinishInflate must run first: it finds the thumbnail view by id, sets the frame width and
 * builds the blur filter from shadowRadius. onDraw takes the image rect from the drawable and
 * image matrix, or from getPageRect, and grows and shrinks one shared rect for each layer.
 */
package com.belvirix.flexcilnote.writingView.belradex.navgations

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics

open class NavigationShadowItemLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var thumbnailView: AnnotatedThumbnailImageView? = null
    /**
     * Used both as the blur radius and as how far the shadow extends past the image.
     */
    var shadowRadius = 2f * ViewMetrics.density
    private var drawSelectedFrameValue = false
    var selectedFrameWidth = 4f
    var useShadow = true
    val thumbnailRect = RectF()
    var paint = Paint()
    var blurMaskFilter: BlurMaskFilter? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.thumbnailView = this.findViewById<View>(R.id.id_nav_thumbnail) as? AnnotatedThumbnailImageView

        this.selectedFrameWidth = 2f * ViewMetrics.density

        this.blurMaskFilter = BlurMaskFilter(this.shadowRadius, BlurMaskFilter.Blur.NORMAL)
    }

    var drawSelectedFrame: Boolean
        get() = this.drawSelectedFrameValue
        set(value) {
            // Skips the redraw when the value is unchanged.
            if (this.drawSelectedFrameValue == value) {
                return
            }
            this.drawSelectedFrameValue = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val imageView = this.thumbnailView ?: return

        this.paint.style = Paint.Style.FILL
        this.paint.color = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)

        val drawable = imageView.drawable
        if (drawable != null) {
            this.thumbnailRect.set(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
            // A drawable with no positive intrinsic width cannot be mapped, so the page's fitted
            // rect is used instead; with neither, nothing is drawn.
            if (this.thumbnailRect.width() > 0) {
                val matrix = imageView.imageMatrix
                matrix?.mapRect(this.thumbnailRect)
            }
            else {
                val rect = imageView.getPageRect()
                if (rect != null) {
                    this.thumbnailRect.set(rect)
                }
                else {
                    return
                }
            }
        }
        else {
            return
        }

        // Moves the rect from the image view's own coordinates into this layout's.
        this.thumbnailRect.offset(imageView.x, imageView.y)
        // At density 2 the 4px radius grows a 100x140 rect to 108x148 so the blur spreads past the
        // image.
        this.thumbnailRect.inset(-this.shadowRadius, -this.shadowRadius)
        if (this.useShadow) {
            this.paint.maskFilter = this.blurMaskFilter
            canvas.drawRoundRect(this.thumbnailRect, this.shadowRadius / 3f, this.shadowRadius / 3f, this.paint)
            this.paint.maskFilter = null
        }

        this.thumbnailRect.inset(this.shadowRadius, this.shadowRadius)
        // After the outset is undone, 1dp inward keeps the white backing just inside the image
        // edges.
        this.thumbnailRect.inset(ViewMetrics.density, ViewMetrics.density)
        this.paint.color = Color.argb(1f, 1f, 1f, 1f)
        canvas.drawRect(this.thumbnailRect, this.paint)

        if (this.drawSelectedFrame) {
            this.paint.style = Paint.Style.STROKE
            this.paint.strokeWidth = this.selectedFrameWidth

            this.paint.color = context.resources?.getColor(R.color.color_writing_sidemenu_nav_selected_frame, null) ?: Color.argb(0.8f, 0.3f, 0.3f, 0.3f)
            // From the 1dp inset, growing by the 2dp frame puts the edge 1dp outside the image, so
            // the centred stroke covers 0 to 2dp outside it.
            this.thumbnailRect.inset(-this.selectedFrameWidth, -this.selectedFrameWidth)
            canvas.drawRect(this.thumbnailRect, this.paint)
        }
    }
}
