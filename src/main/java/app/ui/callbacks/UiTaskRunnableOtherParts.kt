// Kept out of the build (excluded-sources.txt): cases of UiTaskRunnable that nothing posts and whose
// targets (a custom toast layout, a page-number info layout) exist nowhere in the tree;
// UiTaskRunnable keeps the cases the app posts.
package app.ui.callbacks

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import com.belvirix.flexcilnote.ui.custom.CustomToastLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageNumberInfoLayout

/** The unreached cases of [UiTaskRunnable], as they stood in it. */
class UiTaskRunnableOtherParts(
    val action: Int,
    val target: Any?
) : Runnable {
    override fun run() {
        when (action) {
            1 -> {
                val layout = target as CustomToastLayout
                // Re-post until the display time has passed, then fade the toast out.
                val remaining = layout.hideTime - System.currentTimeMillis()
                if (remaining > 0L) {
                    // Re-posting with the exact remaining time avoids polling; a toast whose
                    // hideTime is pushed later keeps showing until the new deadline.
                    layout.postDelayed(UiTaskRunnable(1, layout), remaining)
                } else {
                    // Fades alpha from 1 to 0; the same fadeListener receives both updates and end
                    // events, and isFadingIn is cleared so it treats this run as a fade-out.
                    val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    layout.fadeAnimator = animator
                    animator.interpolator = DecelerateInterpolator()
                    layout.fadeAnimator?.duration = layout.fadeDuration
                    val listener = layout.fadeListener
                    if (listener != null) {
                        layout.fadeAnimator?.addUpdateListener(listener)
                        layout.fadeAnimator?.addListener(layout.fadeListener)
                        layout.fadeListener?.isFadingIn = false
                    }
                    // Runs even without a listener, in which case the animator changes nothing
                    // visible.
                    layout.fadeAnimator?.start()
                }
            }
            15 -> {
                val layout = target as PDFPageNumberInfoLayout
                layout.hideInfo()
            }
        }
    }
}
