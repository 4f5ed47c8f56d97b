/*
 * Shows the zoom percentage next to a scale-lock toggle and handles touches as a
 * DrawingGestureSession. A tap that ends on the lock container flips the lock setting for the
 * popup or main note, chosen by isInPopupNote, and restarts a hide timer. applyUiMargin fades the
 * view in below a top margin. A runnable posted to a main-thread handler later sets the view GONE.
 */
package com.belvirix.flexcilnote.writingView

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.control.ViewMetrics
import app.input.DrawingGestureSession
import app.settings.ConfigManager
import app.writing.listeners.AudioPlayerLayoutInfo
import com.belvirix.flexcilnote.edu.R

class ScaleLockLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs), DrawingGestureSession {
    override var touchStartToolType: Int = 0
    var marginContainer: LinearLayout? = null
    var lockContainer: LinearLayout? = null
    var lockIconButton: ImageButton? = null
    var scaleValueView: TextView? = null
    var isInPopupNote: Boolean = false
        get() = field
        @JvmName("setIsInPopupNote")
        set(inPopup) {
            field = inPopup
        }

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val hideRunnable: Runnable =
        Runnable { visibility = GONE }

    fun hitTest(point: PointF): Boolean = isTouchInside(point)

    /**
     * A view that is not VISIBLE never matches. The point is shifted by this view's x and y and
     * truncated to ints. For example, point (130.7, 60.2) with x=100 and y=40 tests (30, 20)
     * against lockContainer's rectangle from ViewMetrics.getRectInWritingView.
     */
    fun isTouchInside(point: PointF): Boolean {
        if (visibility != VISIBLE) return false
        val translatedX = point.x - x
        val translatedY = point.y - y
        val localPoint = PointF(translatedX, translatedY)
        val clickArea = ViewMetrics.getRectInWritingView(lockContainer)
        return clickArea.contains(localPoint.x.toInt(), localPoint.y.toInt())
    }

    override fun onStart(toolType: Int, point: PointF, pointRaw: PointF) {
        touchStartToolType = toolType
    }

    override fun onMove(point: PointF, pointRaw: PointF) {
    }

    override fun cancel() {
    }

    override fun onEnd(point: PointF, pointRaw: PointF) {
        if (isTouchInside(point)) {
            val currentLockState = ConfigManager.viewerSettings
                .isUseLockScale(isInPopupNote)
            ConfigManager.viewerSettings.setUseLockScale(isInPopupNote, !currentLockState)
            // The stored value is read back instead of reusing the negation, so the icon shows
            // what the settings actually hold.
            val nextState = ConfigManager.viewerSettings
                .isUseLockScale(isInPopupNote)
            lockIconButton?.setSelected(nextState)
            // Removing the pending hide first leaves only one timer, so the view hides 2400 ms
            // after the last tap.
            handler.removeCallbacks(hideRunnable)
            scheduleHide(2400)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        marginContainer = findViewById<View?>(R.id.id_lockcontainer_margin) as? LinearLayout
        lockContainer = findViewById<View?>(R.id.id_lockcontainer) as? LinearLayout
        lockIconButton = findViewById<View?>(R.id.id_lockicon_btn) as? ImageButton
        scaleValueView = findViewById<View?>(R.id.id_scale_value) as? TextView
    }

    fun applyUiMargin(uiMargin: AudioPlayerLayoutInfo) {
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Only the top margin is set, from the total offset; the other sides use DEFAULT_STATE,
        // which is 0.
        params.setMargins(DEFAULT_STATE, uiMargin.getTotalOffset(), DEFAULT_STATE, DEFAULT_STATE)
        marginContainer?.setLayoutParams(params)
        handler.removeCallbacks(hideRunnable)
        // An already visible view keeps its alpha and is not faded in again, but any pending hide
        // is still cancelled.
        if (visibility == VISIBLE) return
        setAlpha(0.0f)
        setVisibility(VISIBLE)
        animate().alpha(1.0f).setDuration(250)
            .setInterpolator(AccelerateInterpolator()).start()
    }

    fun updateScaleDisplay(drawScale: Float, isScaleLocked: Boolean) {
        // toInt truncates, so 1.256 gives 125 and the text "125%".
        val percentValue = (drawScale * 100).toInt()
        val scaleText = String.format(
            "%d%%", percentValue
        )
        scaleValueView?.setText(scaleText)
        // The container shows the lock state passed in, while the icon shows the stored setting
        // for this kind of note.
        lockContainer?.setSelected(isScaleLocked)
        val isEraseState = ConfigManager.viewerSettings.isUseLockScale(isInPopupNote)
        lockIconButton?.setSelected(isEraseState)
        invalidate()
    }

    /**
     * This does not cancel an earlier posting, so callers that need a single timer remove
     * hideRunnable first.
     */
    fun scheduleHide(delay: Long) {
        handler.postDelayed(hideRunnable, delay)
    }

    companion object {
        private val DEFAULT_STATE: Int = 0
    }
}
