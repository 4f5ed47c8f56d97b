/*
 * Image view that draws a blurred shadow and a white card behind its image, clipped to a rounded
 * rectangle when useClipRound is set, with a stroke frame when selected. The shadow size drives
 * both the view padding and the blur radius. onDraw derives one rectangle that the shadow, card,
 * clip and frame all share. Non-null bitmaps pass through a size limit before display.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.control.ViewMetrics
import app.mainui.ThemeAttrIds
import geometry.FileStorage

open class ShadowImageView(
    context: Context,
    attrs: AttributeSet
): AppCompatImageView(
    context, attrs
){
    private var blurMaskFilter: BlurMaskFilter? = null
    private var shadowColor: Int = Color.argb(0.5f, 0.7f, 0.7f, 0.7f)
    var useShadow = true
    var useClipRound = true
    var useTranslate = false
    var ignoreRBPadding = false
    /**
     * The setter keeps padding and blur in step: at density 2 this gives 8 px padding on every
     * side and an 8 px blur. A property initializer bypasses the setter, which is why init assigns
     * the value again.
     */
    var shadowSize: Float = 4 * ViewMetrics.density
        set(value) {
            field = value
            val padding = value.toInt()
            setPadding(padding, padding, padding, padding)
            blurMaskFilter = BlurMaskFilter(value, BlurMaskFilter.Blur.NORMAL)
        }
    var selectedFrameStrokeWidth: Float = 3.0f
    var selectedFrameColor: Int? = null

    private val paint = Paint()
    private val rect = RectF()

    init {
        val primarySecondaryAttrs = context.obtainStyledAttributes(
            attrs,
            ThemeAttrIds.attrIdsSecondary
        )
        // Index 0 of the styled attributes overrides the default half-transparent gray, and
        // recycle must follow.
        shadowColor = primarySecondaryAttrs.getColor(0, shadowColor)
        primarySecondaryAttrs.recycle()

        shadowSize = 4 * ViewMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()

        if (useShadow) {
            rect.set(0.0f, 0.0f, width.toFloat(), height.toFloat())

            val drawable = drawable
            // Without a drawable, the shadow covers the view inset by the shadow size. With one,
            // it spans the drawable's intrinsic size from the left and top padding. For example, 8
            // px padding and a 100x150 drawable give (8, 8, 108, 158), or a right and bottom of
            // 100 and 150 with ignoreRBPadding.
            if (drawable == null) {
                rect.inset(shadowSize, shadowSize)
            } else {
                val pR = if (ignoreRBPadding) 0 else paddingRight
                val pB = if (ignoreRBPadding) 0 else paddingBottom
                rect.set(paddingLeft.toFloat(), paddingTop.toFloat(), (pR + drawable.intrinsicWidth).toFloat(),
                    (pB + drawable.intrinsicHeight).toFloat()
                )
            }

            val matrix = imageMatrix
            // The rectangle is mapped through the image matrix so that it follows the drawable's
            // scaling and placement.
            matrix.mapRect(rect)

            paint.isAntiAlias = true
            paint.strokeWidth = ViewMetrics.density
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.maskFilter = blurMaskFilter
            paint.color = shadowColor
            if (useClipRound) {
                // The blurred round rect starts one density unit in from the left and top edges.
                // The clip path, inset by a third of the shadow size, then confines the card, the
                // image and the frame.
                val cornerRadius: Float = shadowSize / 3.0f
                val path = Path()
                val inset = RectF(rect)
                inset.inset(cornerRadius, cornerRadius)
                canvas.drawRoundRect(rect.left + ViewMetrics.density, rect.top + ViewMetrics.density, rect.right, rect.bottom, cornerRadius, cornerRadius, paint)
                path.addRoundRect(inset, shadowSize, shadowSize, Path.Direction.CW)
                canvas.clipPath(path)
            } else {
                canvas.drawRect(rect, paint)
            }

            paint.maskFilter = null
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE

            val padding = shadowSize.toInt()
            // Draws an opaque white card inside the shadow so that transparent parts of the image
            // show white.
            canvas.drawRect(rect.left + padding, rect.top + padding, rect.right - padding, rect.bottom - padding, paint)
        }

        val xyTranslate: Float = if (useTranslate) shadowSize / 2.0f else 0.0f
        // Shifts only the image up and left by half the shadow size. The shift is undone before
        // the frame is drawn.
        canvas.translate(-xyTranslate, -xyTranslate)
        super.onDraw(canvas)
        canvas.translate(xyTranslate, xyTranslate)

        if (useShadow && useClipRound && selectedFrameColor != null && isSelected) {
            paint.strokeWidth = ViewMetrics.density * selectedFrameStrokeWidth
            paint.style = Paint.Style.STROKE
            paint.color = selectedFrameColor ?: shadowColor
            canvas.drawRoundRect(rect.left + ViewMetrics.density, rect.top + ViewMetrics.density, rect.right - ViewMetrics.density,
                rect.bottom - ViewMetrics.density, shadowSize, shadowSize, paint
            )
        }
        canvas.restore()
    }

    override fun setImageBitmap(bitmap: Bitmap?) {
        bitmap?.let {
            super.setImageBitmap(FileStorage.helper.limitBitmapSize(it))
        } ?: run {
            super.setImageBitmap(bitmap)
        }
    }
}
