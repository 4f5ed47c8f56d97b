/*
 * Draws a page thumbnail as an image view with an optional blurred shadow and a white page
 * rectangle under the image, then an optional selection frame and a marker bitmap at the page's
 * top-left corner. shadowSize drives the padding, blur radius, corner radii and insets, and its
 * setter updates padding and blur together. The init sets it to 4 density units and reads
 * shadowColor from a theme attribute. onDraw works out the page rectangle in the shadow branch and
 * reuses it for the frame and the marker. Drag and touch events are never consumed.
 */
package com.belvirix.flexcilnote.filemanager.documents

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import app.control.ViewMetrics
import geometry.FileStorage.BitmapDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.mainui.ThemeAttrIds

class DocsPageThumbnailImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * Setting this pads all four sides by the shadow size and rebuilds the blur filter with the
     * same radius. With density 2 the default is 8 px of padding and an 8 px blur.
     */
    var shadowSize: Float = 0f
        set(value) {
            field = value
            this.setPadding(value.toInt(), value.toInt(), value.toInt(), value.toInt())
            this.shadowFilter = BlurMaskFilter(value, BlurMaskFilter.Blur.NORMAL)
        }

    /**
     * Half-opaque light grey default, replaced in init by the theme colour when that attribute is
     * present.
     */
    var shadowColor: Int = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)

    private var shadowFilter: BlurMaskFilter? = null
    private val paint = Paint()
    private val rect = RectF()
    var useTranslate = false
    var useShadow = true
    var useClipRound = true
    var ignoreRBPadding = false

    var selectedFrameColor: Int? = null

    var bitmap: Bitmap? = null

    init {
        // Assigned through the property so the setter runs and the padding and blur filter exist
        // before the first draw.
        this.shadowSize = ViewMetrics.density * 4


        val typedArray = context.obtainStyledAttributes(attrs, ThemeAttrIds.attrIdsSecondary)
        // Index 0 of the theme attribute array; the current default is kept if the attribute is
        // missing.
        shadowColor = typedArray.getColor(0, shadowColor)
        typedArray.recycle()
    }

    override fun onDragEvent(event: DragEvent?): Boolean {
        super.onDragEvent(event)

        // Returning false means this view does not take part in drags.
        return false
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()

        // Blurred shadow behind the page, then the white page area on top of it
        if (useShadow) {
            // Starts from the full view bounds; this is only kept when there is no drawable, after
            // the inset below.
            rect.set(0f, 0f, this.width.toFloat(), this.height.toFloat())
            if (drawable != null) {
                val width = drawable.intrinsicWidth
                val height = drawable.intrinsicHeight
                val r = if (ignoreRBPadding) 0 else this.paddingRight
                val b = if (ignoreRBPadding) 0 else this.paddingBottom
                // For a 100×140 drawable with 8 px padding this gives (8, 8, 108, 148). With
                // ignoreRBPadding it gives (8, 8, 100, 140).
                rect.set(
                    this.paddingLeft.toFloat(),
                    this.paddingTop.toFloat(),
                    (width + r).toFloat(),
                    (height + b).toFloat()
                )
            } else {
                rect.inset(shadowSize, shadowSize)
            }
            // Maps the rectangle through the image matrix so it follows the way the image is
            // scaled.
            this.imageMatrix.mapRect(rect)

            paint.isAntiAlias = true
            paint.strokeWidth = ViewMetrics.density
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.maskFilter = shadowFilter
            paint.color = shadowColor

            if (useClipRound) {
                // Corner radius is a third of the shadow size, e.g. 12 px gives 4 px.
                val round = shadowSize / 3.0f
                val clipPath = Path()
                val clipRect = RectF(rect)
                clipRect.inset(round, round)
                // The left and top edges are pushed in by one density unit, so the blur falls more
                // to the right and bottom.
                canvas.drawRoundRect(
                    rect.left + ViewMetrics.density,
                    rect.top + ViewMetrics.density,
                    rect.right,
                    rect.bottom,
                    round,
                    round,
                    paint
                )
                clipPath.addRoundRect(clipRect, shadowSize, shadowSize, Path.Direction.CW)
                // This clip stays in force until restore at the end, so the white page, the image,
                // the frame and the marker are all cut to the rounded shape.
                canvas.clipPath(clipPath)
            } else {
                canvas.drawRect(rect, paint)
            }

            paint.maskFilter = null
            paint.style = Paint.Style.FILL
            // Opaque white page area, inset by the shadow size truncated to whole pixels so the
            // blurred edge stays visible around it.
            paint.color = Color.argb(1.0f, 1.0f, 1.0f, 1.0f)
            val inset_size = (shadowSize).toInt()
            canvas.drawRect(
                (rect.left) + inset_size,
                (rect.top) + inset_size,
                (rect.right) - inset_size,
                (rect.bottom) - inset_size,
                paint
            )
        }

        val translate_x = if (useTranslate) shadowSize / 2.0f else 0f
        val translate_y = if (useTranslate) shadowSize / 2.0f else 0f

        // The image is drawn shifted up-left by half the shadow size, then the shift is undone so
        // the frame and marker use the unshifted rectangle.
        canvas.translate(-translate_x, -translate_y)
        super.onDraw(canvas)
        canvas.translate(translate_x, translate_y)

        if (useShadow && useClipRound) {
            // The frame needs both flags, a frame colour and the selected state; it is 3 density
            // units wide with corner radius shadowSize.
            if (selectedFrameColor != null && isSelected) {
                paint.strokeWidth = ViewMetrics.density * 3.0f
                paint.style = Paint.Style.STROKE
                paint.color = selectedFrameColor ?: shadowColor
                canvas.drawRoundRect(
                    rect.left + ViewMetrics.density,
                    rect.top + ViewMetrics.density,
                    rect.right - ViewMetrics.density,
                    rect.bottom - ViewMetrics.density,
                    shadowSize,
                    shadowSize,
                    paint
                )
            }
        }

        // The marker is drawn at the page rectangle's top-left corner with the shared paint.
        bitmap?.let { original_bitmap ->
            canvas.drawBitmap(original_bitmap, rect.left, rect.top, paint)
        }

        canvas.restore()
    }

    /**
     * The update is posted to the main dispatcher, so this can be called from a background thread.
     */
    fun setLeftTopMarkerIcon(bitmap: Bitmap?) {
        // The marker is stored and redrawn on the main thread
        CoroutineScope(Dispatchers.Main).launch {
            this@DocsPageThumbnailImageView.bitmap = bitmap
            invalidate()
        }
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        bitmap?.let {
            // A non-null bitmap is scaled into the 2048 px limit first; null clears the image.
            super.setImageBitmap(BitmapDecoder.limitBitmapSize(it))
        } ?: super.setImageBitmap(bitmap)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Touches are never consumed, so they pass on to the parent views.
        return false
    }

}
