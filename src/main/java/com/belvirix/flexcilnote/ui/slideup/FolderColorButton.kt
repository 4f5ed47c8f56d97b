/*
 * Draws a filled circle in the folder color behind the button's own image. A color set through
 * setFolderColor is used at the next draw.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class FolderColorButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var folderColor = Color.argb(1f, 0.5f, 0.3f, 0.0f)

    fun setFolderColor(color: Int) {
        folderColor = color
    }

    /**
     * The radius is half the larger side, so on a 40 by 30 button it is 20. super.onDraw runs last
     * so the image sits on top.
     */
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2.0f
        val cy = height / 2.0f
        val radius = Math.max(cx, cy)

        paint.color = folderColor
        canvas.drawCircle(cx, cy, radius, paint)

        super.onDraw(canvas)
    }
}
