/*
 * Draws a ring progress indicator: a grey full circle as the track, then a primary-coloured arc
 * from the top, clockwise, for progress out of max; the setters only store values and request a
 * redraw.
 */
package com.belvirix.flexcilnote.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R

class CircularProgressBar(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs, 0) {
    private var max = 100
    private var progress = 0

    private val paint =
        Paint().apply {
            isAntiAlias = true
            strokeWidth = 9f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

    fun setProgress(value: Int) {
        // No clamping: progress above max gives a sweep past 360, which drawArc draws as a full
        // ring.
        progress = value
        invalidate()
    }

    fun setMax(value: Int) {
        max = value
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The 20px inset keeps the 9px stroke inside the view; a 200x100 view gives centre (100,
        // 50) and radius 30.
        val radius = Math.min(cx, cy) - 20f

        paint.color = Color.parseColor("#c9c9c9")
        canvas.drawCircle(cx, cy, radius, paint)
        // 360f makes the division floating point: progress 25 of max 100 gives 90 degrees.
        val sweep = 360f * progress / max
        paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(oval, -90f, sweep, false, paint)
    }
}
