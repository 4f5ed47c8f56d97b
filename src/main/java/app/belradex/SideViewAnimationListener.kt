/*
 * Moves the side container's search or sticker panel by writing each animated value to its x
 * position; previousMode picks the panel, and any other mode changes nothing. The animated value
 * must be a Float, or the cast throws.
 */
package app.belradex

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout

internal class SideViewAnimationListener(
        val previousMode: SideMode,
        val layout: SideContainerLayout,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val width = animator.animatedValue as Float
        val targetView =
                when (previousMode) {
                    SideMode.PDF_SEARCH -> layout.searchContainer
                    SideMode.STICKERPACK -> layout.stickerContainer
                    else -> null
                }

        targetView?.setX(width)
    }
}
