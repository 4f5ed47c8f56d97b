package app.popup.container

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import app.ui.actions.SwitchingRunnable

/**
 * State for detecting a long press from startPoint: fires after 600 ms, with 30 ms ticks.
 */
class LongPressHelper(val context: Context, val startPoint: PointF) {
    val longPressDelay = 600L
    val tickDelay = 30L

    /** Length of the haptic tick given when the long press is recognised, in ms. */
    val vibrationDuration: Long get() = tickDelay
    val handler = Handler(Looper.getMainLooper())
    var vibrating = false
    var vibrator: Vibrator? = null

    /**
     * Task posted to the main-thread handler to run the long-press step.
     */
    val longPressTask = SwitchingRunnable(5, this)

    /** Whether the long press fired: the task sets [vibrating] when it runs. */
    var isLongPressed: Boolean
        get() = vibrating
        set(value) {
            vibrating = value
        }

    val longPressRunnable: Runnable get() = longPressTask
}
