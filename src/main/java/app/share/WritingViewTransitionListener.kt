/*
 * Reacts to SlideStatusListener callbacks by refreshing the audio options view and by fading the
 * activity's popup note in or out. On dimming, the popup fades in and the soft keyboard is hidden.
 * When a slide starts, the popup fades out and is then set GONE through WritingViewActionRunnable.
 * Hidden and slide-end events are ignored.
 */
package app.share

import android.view.View
import androidx.activity.ValueHelpers
import androidx.activity.ActivityUtils
import android.view.inputmethod.InputMethodManager
import com.belvirix.flexcilnote.activities.WritingViewActivity
import app.popup3.AudioOptionsView
import app.listener.SlideStatusListener

class WritingViewTransitionListener(
    private val activity: WritingViewActivity
) : SlideStatusListener {
    override fun onShown() {
        // The safe cast turns this into a no-op when the view is absent or is not an
        // AudioOptionsView.
        val audioOptionsView =
            this.activity.audioOptionsView as? AudioOptionsView
        if (audioOptionsView != null) {
            audioOptionsView.update()
        }
    }
    override fun onDimmed() {
        val popupView = this.activity.popupNoteView
        if (popupView != null) {
            // Alpha is set to 0 before the view becomes VISIBLE. The popup therefore appears fully
            // transparent and fades to 1 over 200 ms instead of showing at full opacity first.
            popupView.alpha = 0f
        }
        val popupView2 = this.activity.popupNoteView
        if (popupView2 != null) {
            popupView2.visibility = View.VISIBLE
        }
        val popupView3 = this.activity.popupNoteView
        if (popupView3 != null) {
            // Any null step in the chain skips the fade. The popup stays VISIBLE at alpha 0, and
            // the keyboard step below still runs.
            val animator = popupView3.animate()
            if (animator != null) {
                val alphaAnimator = animator.alpha(1f)
                if (alphaAnimator != null) {
                    val durationAnimator = alphaAnimator.setDuration(200L)
                    if (durationAnimator != null) {
                        val withAccelerateInterpolatorAnimator =
                            ActivityUtils.withAccelerateInterpolator(
                                durationAnimator
                            )
                        if (withAccelerateInterpolatorAnimator != null) {
                            withAccelerateInterpolatorAnimator.start()
                        }
                    }
                }
            }
        }
        val focusedView = this.activity.anchorView
        // A null anchor view, or one not attached to a window, yields a null token, and the
        // keyboard is left as it is.
        val windowToken = focusedView?.getWindowToken()
        if (windowToken != null) {
            val systemService =
                ValueHelpers.systemService(this.activity, "context", windowToken, "windowToken", "input_method", "null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
            (systemService as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
        }
    }
    override fun onHidden() {
    }

    override fun onSlideEnd() {
    }
    override fun onSlideStart() {

        val popupView = this.activity.popupNoteView
        if (popupView != null) {
            val animator = popupView.animate()
            if (animator != null) {
                val alphaAnimator = animator.alpha(0f)
                if (alphaAnimator != null) {
                    val durationAnimator = alphaAnimator.setDuration(200L)
                    if (durationAnimator != null) {
                        val endActionAnimator = durationAnimator.withEndAction(
                                WritingViewActionRunnable(activity, 8)
                            )
                        if (endActionAnimator != null) {
                            val withAccelerateInterpolatorAnimator = ActivityUtils.withAccelerateInterpolator(
                                    endActionAnimator
                                )
                            if (withAccelerateInterpolatorAnimator != null) {
                                withAccelerateInterpolatorAnimator.start()
                            }
                        }
                    }
                }
            }
        }
    }
}
