package app.belradex

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageNumberInfoLayout
import com.google.android.material.textfield.c_2

/**
 * One listener class for three animations; kind picks both how target is cast and which property
 * the float value drives.
 */
internal class MultiAnimatorUpdateListener(val kind: Int, val target: Any) :
        ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            1 -> {
                // kind 1 fades the page number layout, kind 0 slides the search panel, and any
                // other kind fades the view held by the delegate.
                val tv = target as PDFPageNumberInfoLayout
                tv.setAlpha(animator.animatedValue as Float)
            }
            0 -> {
                val container = target as SideContainerLayout
                val searchWidth = animator.animatedValue as Float
                container.searchContainer?.setX(searchWidth)
            }
            else -> {
                val delegate = target as c_2
                val line = animator.animatedValue as Float
                delegate.d.setAlpha(line)
            }
        }
    }
}
