/*
 * Draws a blurred shadow and then a solid rounded card inside the padding. The draw runs in
 * onDraw, before LinearLayout draws its children, so both sit behind them.
 */
package com.belvirix.flexcilnote.writingView.toolbar.floating

import android.content.Context
import android.content.res.Resources
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics

class FloatingToolInnerContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        // LinearLayout skips onDraw by default, and this call makes it run.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shadowOffset = ViewMetrics.markerHalfWidth
        val shadowRadius = 12f * ViewMetrics.density
        val shadowLength = 1.1f * ViewMetrics.density

        val shadowRect = RectF()
        val cornerRadius = shadowRadius
        // The padded area grows by shadowLength on each side, and then every edge moves by one
        // density unit. With density 2, no padding and a 100×50 view, the rectangle is (-0.2,
        // -0.2, 104.2, 52.2).
        shadowRect.left = paddingLeft.toFloat() - shadowLength
        shadowRect.top = paddingTop.toFloat() - shadowLength
        shadowRect.right = width.toFloat() + shadowLength - paddingRight.toFloat()
        shadowRect.bottom = height.toFloat() + shadowLength - paddingBottom.toFloat() - ViewMetrics.density

        shadowRect.left += ViewMetrics.density
        shadowRect.top += ViewMetrics.density
        shadowRect.right += ViewMetrics.density
        shadowRect.bottom += ViewMetrics.density

        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeWidth = ViewMetrics.density
        paint.style = Paint.Style.FILL
        // Draws a blurred fill in a dark grey at 20 percent alpha, which forms the shadow.
        paint.maskFilter = BlurMaskFilter(shadowLength, BlurMaskFilter.Blur.NORMAL)
        paint.color = Color.argb(0.2f, 0.1f, 0.1f, 0.1f)

        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, paint)

        paint.maskFilter = null
        val clearRect = RectF(shadowRect)
        // The opaque fill shrinks by shadowLength, leaving a blurred fringe around it. Without a
        // resources object it falls back to opaque white.
        clearRect.inset(shadowLength, shadowLength)

        val resources: Resources? = context.resources
        paint.color = resources?.getColor(R.color.color_floating_toolbar_bg, null)
            ?: Color.argb(1.0f, 1.0f, 1.0f, 1.0f)
        canvas.drawRoundRect(clearRect, cornerRadius, cornerRadius, paint)
    }
}
