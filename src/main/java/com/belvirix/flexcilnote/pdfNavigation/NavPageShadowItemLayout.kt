/*
 * Draws a navigation page item whose thumbnail area, when no shadow is used, is filled and
 * outlined with a dashed border instead. Both paints are set up once at construction and reused on
 * every draw, and the thumbnail view is looked up after inflation.
 */
package com.belvirix.flexcilnote.pdfNavigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.control.ViewMetrics
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView
import com.belvirix.flexcilnote.writingView.belradex.navgations.NavigationShadowItemLayout

class NavPageShadowItemLayout constructor(
    context: Context, attrs: AttributeSet?
) : NavigationShadowItemLayout(context, attrs) {
    val borderPaint: Paint = Paint()
    val fillPaint: Paint

    init {
        borderPaint.isAntiAlias = true
        borderPaint.color = Color.argb(255, 155, 155, 170)
        borderPaint.strokeWidth = ViewMetrics.density
        // Dash and gap are each twice the density, so a density of 2.0 gives 4px dashes with 4px
        // gaps, drawn with a one-density stroke width.
        val size: Float = ViewMetrics.density * 2.0f
        borderPaint.pathEffect = DashPathEffect(floatArrayOf(size, size), 0.0f)
        borderPaint.style = Paint.Style.STROKE
        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.color = context.getColor(R.color.color_nav_pages_dotted_rect_item_bg)
        fillPaint.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The fill is drawn before the border so the dashed outline stays on top of it.
        if (!useShadow) {
            val rect: RectF = RectF(thumbnailRect)
            canvas.drawRect(rect, fillPaint)
            canvas.drawRect(rect, borderPaint)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        thumbnailView = findViewById<View?>(R.id.id_pdfpage_thumbnail) as? AnnotatedThumbnailImageView
    }
}
