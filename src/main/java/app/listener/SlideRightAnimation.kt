/*
 * Slides a slide-up container's content in from the right edge or out to it, as a coroutine body.
 * Showing moves the content past the right edge before the layout becomes visible. Hiding animates
 * it out and leaves SlideHideEndAction to hide the layout and tell the listener.
 */
package app.listener

import android.view.View
import app.callbacks2.ProcessingResultListener
import app.control.ViewMetrics
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import kotlinx.coroutines.CoroutineScope

class SlideRightAnimation(
    val visible: Boolean,
    val layout: SlideUpContainerLayout,
    val listener: ProcessingResultListener?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (this.visible) {
            this.layout.slideUpStatusListener?.onDimmed()
            // Parking the content off screen before the layout turns visible keeps it from showing
            // at its old spot.
            this.layout.contentContainer?.x = ViewMetrics.screenSize.width.toFloat()
            this.layout.contentContainer?.y = 0.0f
            this.layout.visibility = View.VISIBLE
            // The slide in takes 300 ms and the slide out 250 ms; the end action gets the layout.
            this.layout.contentContainer?.animate()
                ?.x(0.0f)
                ?.setDuration(300L)
                ?.withEndAction(UiTaskRunnable(8, layout))
                ?.setInterpolator(android.view.animation.AccelerateInterpolator())
                ?.start()
        } else {
            this.layout.slideUpStatusListener?.onSlideStart()
            // The target is the layout's own width, so the content just clears the layout's right
            // edge.
            val position = this.layout.width.toFloat()
            this.layout.contentContainer?.animate()
                ?.x(position)
                ?.setDuration(250L)
                ?.withEndAction(SlideHideEndAction(layout, listener))
                ?.setInterpolator(android.view.animation.AccelerateInterpolator())
                ?.start()
        }
    }
}
