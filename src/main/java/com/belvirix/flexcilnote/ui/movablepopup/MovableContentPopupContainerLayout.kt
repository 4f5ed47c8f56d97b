/*
 * A full-size overlay that fades a movable content panel in and out, and closes it on touches
 * outside it or when the orientation changes. The panel is the MovableContentLayout child found by
 * id after inflation. Its position is contentOffset clamped by contentSize into the container's
 * bounds, and it is reapplied after every layout. Hiding always goes through
 * animatePopupVisibility(false). That call first notifies the view in popupRef when it is an
 * AudioOptionsView, then drops the reference, and sets GONE once the fade ends. Touches that reach
 * the container are fed to a GestureDetector whose callbacks report the whole gesture as handled.
 */
package com.belvirix.flexcilnote.ui.movablepopup

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SizeF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import com.belvirix.flexcilnote.edu.R
import app.popup3.AudioOptionsView
import java.lang.ref.WeakReference

class MovableContentPopupContainerLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), GestureDetector.OnGestureListener {

    companion object {
        const val NO_STATE = 0
        private const val APPEAR_ANIMATION_DURATION: Long = 200
        private const val DISAPPEAR_ANIMATION_DURATION: Long = 200
    }

    private var contentLayout: MovableContentLayout? = null
    /**
     * Held weakly, so get() may return null; every read here handles that, and hiding clears the
     * reference.
     */
    var popupRef: WeakReference<ViewGroup>? = null
    private val gestureDetector: GestureDetector = GestureDetector(getContext(), this)
    /**
     * The orientation recorded when the popup was last shown. It is -1 before the first show and
     * after a null configuration.
     */
    private var lastOrientation = -1

    /**
     * Used only for clamping and contentBottom; this class never applies it to the panel's layout
     * size.
     */
    var contentSize: SizeF = SizeF(300f, 300f)

    /**
     * The requested top-left corner of the panel in container coordinates, before clamping.
     */
    var contentOffset: PointF = PointF(0f, 0f)

    // Falls back to a fixed value while no content layout is attached
    val contentBottom: Float
        get() {
            if (contentLayout != null) {
                return contentLayout!!.y + contentSize.height
            }
            return 100f
        }

    val contentVisibleTop: Int
        get() {
            // The rect stays empty when contentLayout is null, so the result is then 0.
            val contentRect = Rect()
            contentLayout?.getGlobalVisibleRect(contentRect)
            return contentRect.top
        }

    /**
     * Always hides the container. It returns true only when the panel content is a Dismissable
     * that agrees, and in that case the content's dismiss() runs before the hide notifies
     * popupRef.
     */
    fun canDismiss(): Boolean {
        if (contentLayout?.modalPopupStatusListener?.canDismiss() == true) {
            contentLayout?.modalPopupStatusListener?.dismiss()
            animatePopupVisibility(false)
            return true
        } else {
            animatePopupVisibility(false)
            return false
        }
    }

    fun updateContentPosition() {
        // Clamps to [0, width - contentWidth]. With width 1000 and content 300, an offset of 800
        // becomes 700 and -20 becomes 0. If the container is narrower than the content, the result
        // is that negative upper bound.
        val newContentX = contentOffset.x.coerceAtLeast(0f).coerceAtMost(this.width - contentSize.width)
        val newContentY = contentOffset.y.coerceAtLeast(0f).coerceAtMost(this.height - contentSize.height)

        contentLayout?.x = newContentX
        contentLayout?.y = newContentY
    }

    fun animatePopupVisibility(isVisible: Boolean) {
        if (isVisible) {
            // When showing the popup, check what the last orientation was so we can dismiss it when the orientation changes
            lastOrientation = context.resources.configuration.orientation
            // Display the popup
            alpha = 0f
            // Alpha is set to zero before the view becomes visible, so the fade starts from
            // transparent.
            visibility = VISIBLE
            animate()
                .alpha(1f)
                .setDuration(APPEAR_ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { }.start()
        } else {
            // When this popup is modal and has a keyboard, close the keyboard.
            popupRef?.get()?.let {
                (it as? AudioOptionsView)?.onPopupClosed()
            }

            // Remove the popup when the animation is complete
            popupRef = null
            // The reference is cleared only after the notification above, which still needs it.
            animate()
                .alpha(0f)
                .setDuration(DISAPPEAR_ANIMATION_DURATION)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { visibility = GONE }.start()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Dismiss when the orientation has changed
        if (newConfig == null || newConfig.orientation != lastOrientation) {
            // A null configuration also counts as an orientation change.
            canDismiss()
        }

        // Stores the new orientation so the next change is compared against it.
        lastOrientation = newConfig?.orientation ?: -1
        super.onConfigurationChanged(newConfig)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Null when the inflated layout lacks this id; moving the panel then does nothing.
        contentLayout = findViewById<MovableContentLayout>(R.id.id_movable_contents_wrapper)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Re-clamps after every layout, so a new container size still keeps the panel inside.
        updateContentPosition()
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // A null event is reported as handled without reaching the detector.
        return ev?.let { gestureDetector.onTouchEvent(it) } ?: true
    }

    override fun onDown(e: MotionEvent): Boolean {
        // Hides on every down event that reaches the container. Returning true lets the detector
        // keep receiving the rest of the gesture.
        animatePopupVisibility(false)
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        try {
            val pos = PointF(e.x, e.y)
            val popupRect = Rect()
            popupRef?.get()?.getHitRect(popupRect)

            // With no popup, the rect stays empty and contains() is false, so the tap hides the
            // container.
            if (!popupRect.contains(pos.x.toInt(), pos.y.toInt())) {
                animatePopupVisibility(false)
            }
        } catch (e: Exception) {
        }
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Returning true here and in onFling makes the detector report these events as handled.
        return true
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }
}
