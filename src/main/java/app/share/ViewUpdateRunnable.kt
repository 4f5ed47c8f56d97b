/*
 * Runs one of several main-thread UI updates on WritingViewActivity, chosen by mode when run()
 * executes. The modes focus a search field, refresh the writing toolbar, hide the popup note at
 * once, or fade it out while hiding the slide-up container. In the fading paths, the final hide is
 * handed to WritingViewActionRunnable as the animation's end action.
 */
package app.share

import android.view.View
import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity

class ViewUpdateRunnable(
    val activity: WritingViewActivity,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val fragment = this.activity.sideContainer
                // Without a side container, this mode does nothing.
                fragment?.focusSearchField()
            }

            1 -> {
                val fragment = this.activity.writingFragment
                if (fragment != null) {
                    // The toolbar is refreshed before the gripper check. With no fragment, neither
                    // step runs.
                    fragment.refreshToolbarLayout(true)
                    if (fragment.isSplitPopupMode()) {
                        // The gripper is only shown while the fragment is in
                        // split popup mode.
                        fragment.gripperHandle?.visibility = View.VISIBLE
                    }
                }
            }

            2 -> {
                val view = this.activity.popupNoteView
                if (view != null) {
                    // Every step of the fade chain is null-checked. If any step yields null, no
                    // animation starts and the popup keeps its state, but the slide-up container
                    // below is still hidden.
                    val animator = view.animate()
                    if (animator != null) {
                        val alphaAnimator = animator.alpha(0f)
                        if (alphaAnimator != null) {
                            val durationAnimator = alphaAnimator.setDuration(200L)
                            if (durationAnimator != null) {
                                val endActionAnimator =
                                    durationAnimator.withEndAction(WritingViewActionRunnable(activity, 4))
                                if (endActionAnimator != null) {
                                    val withAccelerateInterpolatorAnimator =
                                        ActivityUtils.withAccelerateInterpolator(endActionAnimator)
                                    if (withAccelerateInterpolatorAnimator != null) {
                                        withAccelerateInterpolatorAnimator.start()
                                    }
                                }
                            }
                        }
                    }
                }
                val slideUpContainerLayout = this.activity.slideUpContainer
                if (slideUpContainerLayout != null) {
                    // hideAll runs immediately rather than at the end of the fade, so it happens
                    // alongside the animation.
                    slideUpContainerLayout.hideAll()
                }
            }

            3 -> {
                val view = this.activity.popupNoteView
                if (view != null) {
                    // GONE, so the popup is removed from layout as well as hidden.
                    view.visibility = View.GONE
                }
            }

            4 -> {
                // This has the same effect as mode 3.
                val view = this.activity.popupNoteView
                if (view != null) {
                    view.visibility = View.GONE
                }
            }

            else -> {
                val view = this.activity.popupNoteView
                if (view != null) {
                    val animator = view.animate()
                    if (animator != null) {
                        val alphaAnimator = animator.alpha(0f)
                        if (alphaAnimator != null) {
                            val durationAnimator = alphaAnimator.setDuration(200L)
                            if (durationAnimator != null) {
                                val endActionAnimator =
                                    durationAnimator.withEndAction(WritingViewActionRunnable(activity, 9))
                                if (endActionAnimator != null) {
                                    val withAccelerateInterpolatorAnimator =
                                        ActivityUtils.withAccelerateInterpolator(endActionAnimator)
                                    if (withAccelerateInterpolatorAnimator != null) {
                                        withAccelerateInterpolatorAnimator.start()
                                    }
                                }
                            }
                        }
                    }
                }
                val slideUpContainerLayout = this.activity.slideUpContainer
                if (slideUpContainerLayout != null) {
                    slideUpContainerLayout.hideAll()
                }
            }
        }
    }
}
