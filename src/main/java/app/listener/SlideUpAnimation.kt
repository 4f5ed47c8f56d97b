/*
 * Slides a slide-up container's content in or out as a coroutine body that ignores its scope; it
 * touches views, so it must run on the main thread. Showing reports onDimmed, places the content
 * at the screen's bottom edge and animates it up to 0 in 300 ms. Hiding reports onSlideStart and
 * animates it down in 250 ms, and only then is listener used, handed to SlideHideEndAction.
 */
package app.listener

import android.view.View
import app.callbacks2.ProcessingResultListener
import app.control.ViewMetrics
import app.ui.callbacks.UiTaskRunnable
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import kotlinx.coroutines.CoroutineScope

class SlideUpAnimation(
    val visible: Boolean,
    val layout: SlideUpContainerLayout,
    val listener: ProcessingResultListener?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (this.visible) {
            this.layout.slideUpStatusListener?.onDimmed()
            this.layout.contentContainer?.x = 0.0f
            this.layout.contentContainer?.y = ViewMetrics.screenSize.height.toFloat()
            this.layout.visibility = View.VISIBLE
            this.layout.contentContainer?.animate()
                ?.y(0.0f)
                ?.setDuration(300L)
                ?.withEndAction(UiTaskRunnable(8, layout))
                ?.setInterpolator(android.view.animation.AccelerateInterpolator())
                ?.start()
        } else {
            this.layout.slideUpStatusListener?.onSlideStart()
            // A y equal to the container's height puts the content's top at the container's bottom
            // edge, out of view.
            val height = this.layout.height.toFloat()
            this.layout.contentContainer?.animate()
                ?.y(height)
                ?.setDuration(250L)
                ?.withEndAction(SlideHideEndAction(layout, listener))
                ?.setInterpolator(android.view.animation.AccelerateInterpolator())
                ?.start()
        }
    }
}
