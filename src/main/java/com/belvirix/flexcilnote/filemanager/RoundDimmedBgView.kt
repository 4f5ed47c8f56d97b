/*
 * Fills a circle with the dimmed colour, centred on an anchor point given as an offset from the
 * view's bottom-right corner. Its radius is large enough for the circle to cover the whole view.
 */
package com.belvirix.flexcilnote.filemanager

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.belvirix.flexcilnote.edu.R
import kotlin.math.max

class RoundDimmedBgView: View {

    @JvmField
    var anchorPoint: PointF? = null
    @JvmField
    val paint = Paint()
    @JvmField
    val rect: RectF = RectF()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        val res = getContext().resources
        // The colour comes from a resource, with a fixed ARGB value used only when resources are
        // null.
        paint.color = if(res != null) res.getColor(R.color.color_fab_dimmed_bg, null) else Color.argb(0.9f, 1f, 1f, 1f)
    }

    /**
     * Set the anchor offset measured from the right-bottom corner of this view.
     */
    fun setRightBottomAnchorPoint(pt: PointF){
        this.anchorPoint = pt
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The offset is turned into view coordinates. With no anchor set, the centre is the
        // bottom-right corner.
        val x = this.width.toFloat() - (anchorPoint?.x ?: 0f)
        val y = this.height.toFloat() - (anchorPoint?.y ?: 0f)

        // The expression reduces to max(x, y) × 1.41, about √2 times the larger distance, so the
        // circle reaches the top-left corner. For a 500×800 view and anchor (44, 44), x = 456, y =
        // 756 and the radius is about 1066.
        val radius = max(this.width - (this.width-x), this.height - (this.height-y)) * 1.41f

        rect.set(x - radius, y - radius, x + radius, y + radius)
        canvas.drawOval(rect, paint)
    }
}
