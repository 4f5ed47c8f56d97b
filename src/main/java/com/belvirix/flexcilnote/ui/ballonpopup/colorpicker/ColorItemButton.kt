/*
 * Draws one color swatch for the picker. In fill mode it paints the whole button in color. When
 * the button is selected, it first paints a contrasting frame and then the color inset by 2dp
 * inside that frame. In stroke mode it paints no swatch and, when selected, draws a light-gray
 * outline along the four edges.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import app.control.ViewMetrics

class ColorItemButton : AppCompatButton {

    @JvmField
    val paint = Paint()
    val selectionInset = ViewMetrics.density * 2

    var color: Int = Color.WHITE
    var strokeMode = false

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
    }

    /**
     * Returns a new RectF on each read, so insetting the returned one in onDraw never changes
     * later reads.
     */
    private val rect: RectF
        get() {
            return RectF(0f, 0f, width.toFloat(), height.toFloat())
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val dp = ViewMetrics.density * 6
        if (strokeMode) {
            if (isSelected) {
                val paint = Paint().apply {
                    style = Paint.Style.STROKE
                    // Inside apply the receiver is the new Paint, so this sets the stroke paint's
                    // color, not the button's color field.
                    color = Color.LTGRAY
                    strokeWidth = dp
                }

                canvas.drawLine(this.rect.left, this.rect.top, this.rect.right, this.rect.top, paint)
                canvas.drawLine(this.rect.left, this.rect.bottom, this.rect.right, this.rect.bottom, paint)
                canvas.drawLine(this.rect.left, this.rect.top, this.rect.left, this.rect.bottom, paint)
                canvas.drawLine(this.rect.right, this.rect.top, this.rect.right, this.rect.bottom, paint)
                return
            }
            return
        }

        val rect: RectF
        // The frame is light gray for pure black or pure white swatches and white otherwise. For a
        // 40x40 button at density 2, the frame fills 0..40 and the swatch fills 4..36, leaving a
        // 4px frame.
        if (isSelected) {
            if ((color == Color.BLACK) || (color == Color.WHITE)) {
                paint.color = Color.LTGRAY
            } else {
                paint.color = Color.WHITE
            }
            canvas.drawRect(this.rect, paint)
            rect = this.rect
            rect.inset(selectionInset, selectionInset)
            paint.color = color
        } else {
            paint.color = color
            rect = this.rect
        }
        canvas.drawRect(rect, paint)
    }
}
