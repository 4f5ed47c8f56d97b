package app.belradex

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout

/**
 * One listener class for two animations; kind picks both how target is cast and which property
 * the float value drives.
 */
internal class MultiAnimatorUpdateListener(val kind: Int, val target: Any) :
        ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            0 -> {
                val container = target as SideContainerLayout
                val searchWidth = animator.animatedValue as Float
                container.searchContainer?.setX(searchWidth)
            }
        }
    }
}
