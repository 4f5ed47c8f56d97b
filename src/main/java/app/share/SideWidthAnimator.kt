/*
 * Drives a side container's width from an Int animation and, in compact layout, dims the side menu
 * background to match.
 */
package app.share

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import app.control.ViewMetrics

class SideWidthAnimator(
    private val container: SideContainerLayout,
    private val targetWidth: Int,
    private val activity: WritingViewActivity
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val animatedWidth = animator.animatedValue as Int
        // The params are assigned back so the container lays itself out again with the new width.
        container.layoutParams.apply { width = animatedWidth }.run { container.layoutParams = this }
        if (ViewMetrics.isCompactLayout()) {
            // dim the side menu background in proportion to the opened width
            val ratio = (animatedWidth.toFloat() / targetWidth.toFloat()).toFloat()
            activity.sideMenuLayerLayout?.setDimmedBgAlpha(ratio)
        }
    }
}
