package app.listener

import android.view.View
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout

/**
 * Runs when a slide-up's hide animation ends: the container leaves the screen, its status
 * listener hears the slide ended, and the caller's listener is told the hide is complete.
 */
class SlideHideEndAction(
    private val layout: SlideUpContainerLayout,
    private val listener: ProcessingResultListener?,
) : Runnable {
    override fun run() {
        layout.visibility = View.GONE
        layout.slideUpStatusListener?.onSlideEnd()
        listener?.onComplete()
    }
}
