/*
 * Keeps the pages RecyclerView's width, span count and animation flag in step with a width
 * animation on the navigation container. The start callback raises the recycler's layoutAnimating
 * flag; the end and cancel callbacks apply the same final width and clear it.
 */
package app.braronor.callbacks

import android.animation.Animator
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

/** Syncs the pages RecyclerView width when the animation ends or is cancelled. */
class FilesNavAnimatorListener(
    private val navContainer: PDFFilesNavigationContainerMain,
    private val targetWidth: Int
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        navContainer.pagesNavigationLayout?.recyclerView
            ?.let { it.layoutAnimating = true }
    }

    /**
     * Sets the target width, recomputes spans only when lastWidth actually differs, and then
     * recalculates title padding against the settled width.
     */
    override fun onAnimationEnd(animation: Animator) {
        navContainer.pagesNavigationLayout?.let { pnl ->
            pnl.recyclerView?.let { rv ->
                rv.layoutParams.width = targetWidth
                // Comparing against lastWidth skips a span recount when the width did not change,
                // for example 600 to 600.
                if (rv.lastWidth != targetWidth) {
                    rv.lastWidth = targetWidth
                    rv.updateSpanCount(targetWidth, true)
                }
                // Cleared only after the width is fixed, so the recycler sees the final size
                // before it leaves its animating state.
                rv.layoutAnimating = false
            }
            pnl.updateTitlePadding()
        }
    }

    /**
     * A cancelled animation still needs to end at the target width, so this repeats the end logic.
     */
    override fun onAnimationCancel(animation: Animator) {
        navContainer.pagesNavigationLayout?.let { pnl ->
            pnl.recyclerView?.let { rv ->
                rv.layoutParams.width = targetWidth
                if (rv.lastWidth != targetWidth) {
                    rv.lastWidth = targetWidth
                    rv.updateSpanCount(targetWidth, true)
                }
                rv.layoutAnimating = false
            }
            pnl.updateTitlePadding()
        }
    }

    override fun onAnimationRepeat(animation: Animator) {}
}
