/*
 * Draws a page-thumbnail cell that, when the inherited shadow flag is off, marks the inherited
 * thumbnail rectangle with a light fill and a grey dashed outline over whatever the base layout
 * draws. Both paints are set up once in the constructor and reused on every draw. After inflation
 * the child with the page-thumbnail id is handed to the inherited thumbnailView, but only when it
 * is an AnnotatedThumbnailImageView.
 */
package com.belvirix.flexcilnote.filemanager.documents

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.control.ViewMetrics
import app.documents.ThumbnailFrameLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.navgations.AnnotatedThumbnailImageView

class DocsPageShadowItemLayout(context: Context, attrs: AttributeSet?) :
    ThumbnailFrameLayout(context, attrs) {
    /**
     * Outline paint: a one-density-unit stroke dashed with equal dash and gap lengths.
     */
    private val strokePaint = Paint()
    private val fillPaint = Paint()

    init {

        strokePaint.also {
            it.isAntiAlias = true
            it.color = Color.argb(255, 155, 155, 170)
            it.strokeWidth = ViewMetrics.density
            // Dash and gap are each 2 × density, so a density of 3 gives 6 px dashes separated by
            // 6 px gaps.
            val value = (2 * ViewMetrics.density).toFloat()
            it.pathEffect = DashPathEffect(floatArrayOf(value, value), 0f)
            it.style = Paint.Style.STROKE
        }

        fillPaint.also {
            it.isAntiAlias = true
            it.color = context.getColor(R.color.color_nav_pages_dotted_rect_item_bg)
            it.style = Paint.Style.FILL
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Without a shadow the page area is marked by a filled, dashed frame
        if (!useShadow) {
            // A copy of the rectangle is drawn, so the inherited thumbnailRect is never touched
            // here.
            val rect = RectF(thumbnailRect)
            // The fill is drawn before the stroke so the dashed outline stays visible on top of
            // it.
            canvas.drawRect(rect, fillPaint)
            canvas.drawRect(rect, strokePaint)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A missing child or one of any other type leaves thumbnailView null rather than keeping
        // an older reference.
        val thumb_iv = findViewById<View>(R.id.id_pdfpage_thumbnail)
        if (thumb_iv is AnnotatedThumbnailImageView) {
            thumbnailView = thumb_iv
        } else {
            thumbnailView = null
        }
    }

}
