/*
 * Draws a filled shape with either its two left corners or its two right corners rounded, using
 * the shared paint. onSizeChanged rebuilds clipPath from the current size, and onDraw only fills
 * that path, so nothing is drawn before the first size change.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.control.ViewMetrics

class CustomColorRoundView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    val paint: Paint = Paint()

    var cornerRadius: Float = 0.0f

    var topRounded: Boolean = false

    var clipPath: Path? = null



    init {
        // A radius of 4 dp, used for both x and y of each rounded corner.
        cornerRadius = ViewMetrics.density * 4.0f

        paint.style = Paint.Style.FILL

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        clipPath?.apply {
            canvas.drawPath(this, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        var floatArray: FloatArray

        val rectF = RectF(0.0f, 0.0f, width.toFloat(), height.toFloat())

        clipPath = Path()

        try {
            clipPath?.apply {

                // The radii run top-left, top-right, bottom-right, bottom-left as x,y pairs. So
                // true rounds the left corners and false rounds the right corners.
                if (topRounded) {
                    floatArray = floatArrayOf(
                        cornerRadius,
                        cornerRadius,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        cornerRadius,
                        cornerRadius
                    )
                } else {

                    floatArray = floatArrayOf(
                        0.0f,
                        0.0f,
                        cornerRadius,
                        cornerRadius,
                        cornerRadius,
                        cornerRadius,
                        0.0f,
                        0.0f
                    )
                }
                addRoundRect(rectF, floatArray, Path.Direction.CW)
            }
        } catch (e: Exception) {
            // If building the rounded path throws, a plain rectangle of the same size is drawn
            // instead.
            clipPath = Path().also { it.addRect(rectF, Path.Direction.CW) }
        }


    }


}
