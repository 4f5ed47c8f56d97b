/*
 * Either hides the view (mode 0) or, for any other mode, grows it from zero to its current height
 * over 300 milliseconds on a decelerating curve.
 */
package app.braronor.callbacks

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import app.listeners.ViewAnimationUpdater
import app.popup.listener.FlashAnimatorListener

class ViewAnimRunnable(val mode : Int, val view : View) : Runnable{
    override fun run() {
        when(mode){
            0->{
                view?.visibility = View.GONE
            }
            else->{
                val initialHeight = 0
                // The target height is read before the height is set to zero, so it captures the
                // laid-out size; a view not yet measured gives zero, and the animation runs from 0
                // to 0.
                val finalHeight = view?.height ?: 0
                view.layoutParams.apply {
                    this.height = initialHeight
                    view?.requestLayout()
                }
                val valueAnim = ValueAnimator.ofInt(initialHeight, finalHeight)
                valueAnim.apply {
                    this.duration = 300
                    this.interpolator = DecelerateInterpolator(0.5f)
                    // The final height is also passed to the end listener, and the update listener
                    // receives the view it drives.
                    this.addUpdateListener(ViewAnimationUpdater(4, view))
                    this.addListener(FlashAnimatorListener(finalHeight, view))
                    this.start()
                }
            }
        }
    }
}
