/*
 * Draws one custom-template thumbnail and turns touches into list actions through a
 * GestureDetector. A long press reports a CUSTOM_LIST action, and a single tap asks for the
 * add-template popup anchored at the view's on-screen rect. Without a shadow it paints a dashed,
 * rounded placeholder box. getThumbnailRect gives where a template-shaped image fits centred
 * inside the view.
 */
package com.belvirix.flexcilnote.ui.template

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.ListType
import app.template.TouchActionListener
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView

class TemplateCustomShadowImageView(context: Context, attrs: AttributeSet) : ShadowImageView(context, attrs), GestureDetector.OnGestureListener {
    var templateTouchActionListener : TouchActionListener? = null
    private val fillPaint: Paint
    private val dashedPaint = Paint()
    /**
     * Fixed at construction from the note-edit template dimensions; the fitted rect keeps this
     * aspect ratio.
     */
    private val templateSize: Size
    private val gestureDetector: GestureDetector

    init {
        dashedPaint.apply {
            isAntiAlias = true
            color = Color.argb(255, 155, 155, 170)
            strokeWidth = 1 * ViewMetrics.density
            pathEffect = DashPathEffect(floatArrayOf(2 * ViewMetrics.density, 2 * ViewMetrics.density), 0f)
            style = Paint.Style.STROKE
        }

        fillPaint = Paint().apply {
            isAntiAlias = true
            color = context.getColor(R.color.color_note_edit_pages_dotted_rect_item_bg)
            style = Paint.Style.FILL
        }

        templateSize = Size(
            DrawingResources.noteEditTemplateWidth,
            DrawingResources.noteEditTemplateHeight
        )

        gestureDetector = GestureDetector(context, this)
    }


    /** The fitted thumbnail's box, read by the template drag shadow. */
    val thumbnailRect: RectF?
        get() = getThumbnailRect()

    @JvmName("fittedThumbnailRect")
    fun getThumbnailRect(): RectF? {
        val wSize = templateSize ?: return null
        // Returns null before layout, when either dimension is still 0.
        if (width == 0 || height == 0) return null

        val wRatio = wSize.width / width
        val hRatio = wSize.height / height
        val newWidth: Float
        val newHeight: Float
        // Dividing by the larger ratio makes the box fit both ways. Example: template 200×280 in a
        // 100×100 view → ratios 2 and 2.8 → box about 71.4×100, centred at x≈14.3, y 0.
        if (wRatio > hRatio) {
            newWidth = wSize.width / wRatio
            newHeight = wSize.height / wRatio
        } else {
            newWidth = wSize.width / hRatio
            newHeight = wSize.height / hRatio
        }

        val destinationX = (width - newWidth) / 2f
        val destinationY = (height - newHeight) / 2f
        return RectF(destinationX, destinationY, destinationX + newWidth, destinationY + newHeight)
    }

    /**
     * Returning true lets the detector keep receiving the rest of the gesture, so taps and long
     * presses are recognised.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Without a shadow, a placeholder is drawn inset 3 dp with 4 dp corners: first the fill,
        // then the dashed outline on the same rect.
        if (!useShadow) {
            val fillRect = RectF(3 * ViewMetrics.density, 3 * ViewMetrics.density, width - 3 * ViewMetrics.density, height - 3 * ViewMetrics.density)
            canvas.drawRoundRect(fillRect, 4 * ViewMetrics.density, 4 * ViewMetrics.density, fillPaint)
            canvas.drawRoundRect(fillRect, 4 * ViewMetrics.density, 4 * ViewMetrics.density, dashedPaint)
        }
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    /**
     * Does nothing when no listener is set.
     */
    override fun onLongPress(e: MotionEvent) {
        val listener = templateTouchActionListener
        if (listener != null) {
            listener.onListItemAction(this@TemplateCustomShadowImageView, ListType.CUSTOM_LIST)
        }
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * The global visible rect is the anchor for the add popup. It returns false without a
     * listener, so the tap is not consumed.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val rect = Rect()
        this.getGlobalVisibleRect(rect)
        val listener = templateTouchActionListener
        if (listener != null) {
            listener.showAddTemplatePopup(rect)
            return true
        }

        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false

        return gestureDetector.onTouchEvent(event)
    }
}
