/*
 * A thumbnail view for a favourite template that fits a fixed template size into its bounds,
 * paints a dashed box when no shadow is shown, and turns touches into callbacks. Each touch goes
 * through a GestureDetector that reports back to this view: a single tap calls the listener's
 * onSelected, and a long press asks it to show the favourite-list menu. The listener may be null,
 * and then taps are not consumed and long presses do nothing.
 */
package com.belvirix.flexcilnote.ui.template

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.belvirix.androidpdfium.util.Size
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import app.control.DrawingResources
import app.control.ViewMetrics
import app.listener.ListType
import app.template.TemplateTouchActionListener

class TemplateFavoriteShadowImageView(context: Context, attrs: AttributeSet) :
    ShadowImageView(context, attrs), GestureDetector.OnGestureListener {

    private val borderPaint = Paint()
    private val backgroundPaint = Paint()
    private var touchActionListener: TemplateTouchActionListener? = null
    private val thumbnailSize =
        Size(
            DrawingResources.noteEditTemplateWidth,
            DrawingResources.noteEditTemplateHeight
        )
    private val gestureDetector: GestureDetector = GestureDetector(context, this)

    /** The fitted thumbnail's box, read by the template drag shadow. */
    val thumbnailRect: RectF?
        get() = getThumbnailRect()

    /**
     * The JVM name keeps this method apart from the thumbnailRect property's getter, which has the
     * same JVM signature.
     */
    @JvmName("fittedThumbnailRect")
    fun getThumbnailRect(): RectF? {
        val imageSize = thumbnailSize
        // A view not yet measured gets null, which also avoids dividing by zero below.
        if (width == 0 || height == 0) return null

        // Divides by the larger ratio to fit inside the view with the aspect kept, e.g. 120x160 in
        // a 60x100 view: the ratios are 2 and 1.6, so the image is 60x80 at top 10.
        var scale = imageSize.width / width
        val scaleHeight = imageSize.height / height
        var imgWidth = if (scale > scaleHeight) imageSize.width / scale else imageSize.width / scaleHeight
        var imgHeight = if (scale > scaleHeight) imageSize.height / scale else imageSize.height / scaleHeight

        val left: Float = (width - imgWidth) / 2
        val top: Float = (height - imgHeight) / 2
        return RectF(left, top, left + imgWidth, top + imgHeight)
    }

    /**
     * Returning true on the down event keeps the detector receiving the rest of the gesture, which
     * taps and long presses need.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With a shadow the plain image is left as is; otherwise the box is painted over what the
        // superclass drew.
        if (useShadow) {
            return
        }
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(rectF, backgroundPaint)
        canvas.drawRect(rectF, borderPaint)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        touchActionListener?.onShowMenu(this, ListType.FAVORITE_LIST)
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
        return
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val listener = touchActionListener
        return if (listener != null) {
            listener.onSelected()
            true
        } else false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        return gestureDetector.onTouchEvent(event)
    }

    fun setTemplateTouchActionListener(listener: TemplateTouchActionListener?) {
        touchActionListener = listener
    }

    init {
        borderPaint.isAntiAlias = true
        borderPaint.color = Color.argb(255, 155, 155, 170)
        borderPaint.strokeWidth = ViewMetrics.density
        // 1 dp dashed border with dashes and gaps of 2 dp each.
        borderPaint.pathEffect = DashPathEffect(floatArrayOf(ViewMetrics.density * 2f, ViewMetrics.density * 2f), 0f)
        borderPaint.style = Paint.Style.STROKE

        backgroundPaint.isAntiAlias = true
        backgroundPaint.color = context.getColor(R.color.color_nav_pages_dotted_rect_item_bg)
        backgroundPaint.style = Paint.Style.FILL
    }
}
