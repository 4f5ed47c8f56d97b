/*
 * When the preceding animation ends, starts a 1200 ms colour fade on the view with the shared
 * blink fill colour, then sets the view's layout height to the target height.
 */
package app.popup.listener

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import app.callbacks2.ViewColorFadeAnimation
import app.control.ViewMetrics

class FlashAnimatorListener(
    private val targetHeight: Int,
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val fillColor = ViewMetrics.blinkFillColor
        val flashAnim = ViewColorFadeAnimation(
            view,
            fillColor
        )
        flashAnim.duration = 1200
        view.startAnimation(flashAnim)
        view.layoutParams.height = targetHeight
    }
}
