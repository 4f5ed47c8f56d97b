/*
 * Holds one of two deferred UI actions to run later: hiding the writing overlay of an activity, or
 * asking for the soft keyboard on a view. Each public constructor fixes the mode. run() branches
 * on that mode and casts the stored object back to the type that constructor accepted.
 */
package app.share

import android.app.Activity
import android.content.ContextWrapper
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.ActivityUtils
import app.callbacks2.ProcessingStateListener
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.activities.WritingViewActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DeferredViewRunnable private constructor(
    private val mode: Int,
    private val animate: Boolean,
    private val view: KeyEvent.Callback
) : Runnable {

    constructor(activity: WritingViewActivity, animate: Boolean) : this(0, animate, activity)

    /**
     * The view form uses mode 1 and always passes animate as false, so for it run() goes straight
     * to the InputMethodManager request.
     */
    constructor(view: View) : this(1, false, view)

    override fun run() {
        when (mode) {
            // fade out the overlay and notify the current slide-up content
            0 -> {
                val activity = view as WritingViewActivity
                var runnable = HideViewRunnable(activity)
                var anim = activity.overlayAlpha
                val duration = activity.overlayAnimationDuration
                // When animated, the overlay's alpha moves to overlayAlpha over
                // overlayAnimationDuration with an accelerate interpolator, and the hide runnable
                // is passed along as the end action. If overlayView is null the chain stops, and
                // neither the animation nor the hide runs.
                if (animate) {
                    val animated = activity.overlayView?.animate()?.alpha(anim)
                    val withDuration = animated?.setDuration(duration)
                    withDuration?.let { ActivityUtils.withAccelerateInterpolator(it) }
                        ?.withEndAction(EndActionRunnable(0, runnable))
                        ?.start()
                } else {
                    // Without animation the overlay is hidden at once.
                    runnable.run()
                }
                // The current content is told processing is active whether or not an animation
                // started; content that is not a ProcessingStateListener is skipped.
                val content = activity.slideUpContainerLayout?.getCurrentContentViewGroup()?.get()
                (content as? ProcessingStateListener)?.setProcessingActive(true)
            }
            // show the soft keyboard for the view
            else -> {
                val target = view as View
                if (animate) {
                    var controller: WindowInsetsControllerCompat? = null
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        var context = target.context
                        while (context is ContextWrapper) {
                            when (context) {
                                is Activity -> {
                                    val win = (context as Activity).window
                                    if (win != null) {
                                        controller = WindowInsetsControllerCompat(win, target)
                                    }
                                    break
                                }
                            }
                            context = (context as ContextWrapper).baseContext
                        }
                    } else {
                        controller = ViewCompat.getWindowInsetsController(target)
                    }
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime())
                        return
                    }
                }
                // The view's own context is used to look up the InputMethodManager; if that lookup
                // returns null, no request is made.
                val appContext = target.context
                ContextCompat.getSystemService(
                    appContext,
                    InputMethodManager::class.java
                )?.showSoftInput(target, 1)
            }
        }
    }
}
