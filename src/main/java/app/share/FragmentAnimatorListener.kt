/*
 * Refreshes the writing fragment's page styling with the given flag when an animation ends.
 * Animator also calls onAnimationEnd after a cancel, so a cancelled animation triggers it too.
 */
package app.share

import android.animation.Animator
import com.belvirix.flexcilnote.activities.WritingViewActivity

class FragmentAnimatorListener(
    private val activity: WritingViewActivity,
    private val showOnEnd: Boolean
) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        this.activity.writingFragment?.updateJstyleForPage(this.showOnEnd)
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }

}
