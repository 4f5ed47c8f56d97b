// Kept out of the build (excluded-sources.txt): the case of MultiAnimatorUpdateListener that nothing
// creates and whose target (a page-number info layout) exists nowhere in the tree;
// MultiAnimatorUpdateListener keeps the search panel's slide.
package app.belradex

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.writingView.writingContent.scroll.PDFPageNumberInfoLayout

/** The unreached case of [MultiAnimatorUpdateListener], as it stood in it. */
internal class MultiAnimatorUpdateListenerOtherParts(val kind: Int, val target: Any) :
        ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (kind) {
            1 -> {
                // kind 1 fades the page number layout and kind 0 slides the search panel.
                val tv = target as PDFPageNumberInfoLayout
                tv.setAlpha(animator.animatedValue as Float)
            }
        }
    }
}
