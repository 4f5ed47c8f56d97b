/*
 * Hosts a balloon-style popup that fades itself in and out and closes when a tap lands outside its
 * content. onFinishInflate finds the content wrapper and the two arrow views. It gives the content
 * a controller whose onSelect runs the fade-out with the selected callback, so a selection inside
 * the content and a tap outside it both end in animatePopup(false, ...). Touches go straight to a
 * GestureDetector that reports back to this same view, and only single-tap-up does real work. The
 * screen size and the arrow and margin sizes are read from ViewMetrics once, in the constructor,
 * and scaled by its density.
 */
package com.belvirix.flexcilnote.ui.ballonpopup

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.ViewPostRunnable
import com.belvirix.flexcilnote.edu.R
import app.control.ViewMetrics
import app.dispatch2.DispatchTask
import app.document.popup.BallonCallback
import app.popup3.AudioOptionsView
import app.popup3.PopupCallback

class BallonInnerPopupContainer : FrameLayout, GestureDetector.OnGestureListener {

    companion object {
        /** As BallonPopupContainer's: the default elevation step. */
        const val DEFAULT_VALUE = 0
    }

    enum class Direction {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * Both arrow sizes are fixed in the constructor as multiples of density; at density 2.0 the
     * width is 5px and the height is 4.2px.
     */
    val arrowHeight: Float
    val arrowWidth: Float
    var popupEnabled: Boolean
    /**
     * Built during field initialization with this view as its listener, so onTouchEvent can feed
     * it from the first touch.
     */
    val gestureDetector = GestureDetector(context, this)
    var minScreenMarginHorz: Float
    var navbarSize: Int = 0
    /**
     * Copied from ViewMetrics when the view is constructed, so later changes there are not seen
     * unless this field is reassigned.
     */
    var screenSize: Size
    /**
     * When true, showing the popup swaps the content's background to the horizontal no-padding
     * balloon drawable before the fade-in.
     */
    var useHorzBackground: Boolean = false
    /** Filled arrows when true, stroked arrows otherwise; set by the outer container before a color change. */
    var useFilledStyle: Boolean = true

    var contentLayout: BallonContentLayout?
    var arrowHorz: ImageView?
    var arrowVert: ImageView?
    var closeCallback: AudioOptionsView?

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        contentLayout = null
        arrowHorz = null
        arrowVert = null
        closeCallback = null

        screenSize = Size(ViewMetrics.screenSize.width, ViewMetrics.screenSize.height)
        popupEnabled = true
        arrowWidth = 2.5f * ViewMetrics.density
        arrowHeight = 2.1f * ViewMetrics.density
        minScreenMarginHorz = 10.0f * ViewMetrics.density
    }

    /**
     * Usable height: a 2000px screen with a navbarSize of 96 gives 1904.
     */
    val screenHeight: Int get() {
        return screenSize.height - navbarSize
    }

    /**
     * Showing starts from alpha 0 and only then makes the view visible, so it never appears at
     * full opacity before the 200ms fade to 1. Hiding tells closeCallback first and then fades to
     * 0 over 200ms. Both paths hand ballonCallback to their end action, so it runs only after the
     * fade ends, and the hide path sets no visibility itself.
     */
    fun animatePopup(show: Boolean, ballonCallback: BallonCallback?) {
        if (show) {
            if (useHorzBackground) {
                contentLayout?.setBackgroundResource(R.drawable.ballon_roundrect_horz_nopadding_bg)
            }
            setAlpha(0.0f)
            visibility = VISIBLE

            animate().alpha(1.0f).setDuration(200).withEndAction(DispatchTask(this, 12, ballonCallback)).setInterpolator(AccelerateInterpolator()).start()
            return
        }
        closeCallback?.onPopupClosed()
        animate().
        alpha(0.0f).setDuration(200).withEndAction(ViewPostRunnable(this, 16, ballonCallback)).setInterpolator(AccelerateInterpolator()).start()
    }

    /**
     * Returning true claims the down event; otherwise the view would not receive the rest of the
     * gesture and onSingleTapUp would never fire.
     */
    override fun onDown(motionEvent: MotionEvent): Boolean {
        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        contentLayout = findViewById(R.id.id_ballon_inner_contents_wrapper)
        contentLayout?.let {
            // Links BallonContentLayout to this container: its onSelect and dispatchDismiss reach
            // this controller and fade the popup out, while its dismiss() lands in the empty
            // onDismiss and changes nothing.
            it.ballonContainerController = object : PopupCallback {
                override fun onDismiss() {
                }

                override fun onSelect(ballonCallback: BallonCallback?) {
                    animatePopup(false, ballonCallback)
                }
            }
        }
        arrowHorz = findViewById(R.id.id_ballon_inner_arrow_horz)
        arrowVert = findViewById(R.id.id_ballon_inner_arrow_vert)
    }

    /**
     * Fling and scroll take no action; they only report the event as handled.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onLongPress(motionEvent: MotionEvent) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onShowPress(motionEvent: MotionEvent) {
    }

    /**
     * The tap is in this container's coordinates, while getHitRect gives the content's bounds in
     * its parent's coordinates, so the two line up when the content is a direct child. If
     * contentLayout is null the rect stays empty and every tap closes the popup. Any exception is
     * swallowed and the tap is still reported as handled.
     */
    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
        try {
            val pointF = PointF(motionEvent.x, motionEvent.y)
            val rect = Rect()
            contentLayout?.let {
                it.getHitRect(rect)
            }

            // A tap outside the content closes the popup.
            if (!rect.contains(pointF.x.toInt(), pointF.y.toInt())) {
                animatePopup(false, null)
            }
        } catch (e: Exception) {
        }
        return true
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(motionEvent)
    }
}
