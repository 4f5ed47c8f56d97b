/*
 * Applies each animation frame to the writing fragment as a keyboard offset relative to baseValue,
 * so an animated Float of 300 with a base of 100 sets an offset of 200.
 */
package app.share

import android.animation.ValueAnimator
import com.belvirix.flexcilnote.activities.WritingViewActivity

class FragmentOffsetAnimator(
    private val activity: WritingViewActivity,
    private val baseValue: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        activity.writingFragment?.setKeyboardOffset(value - baseValue)
    }
}
