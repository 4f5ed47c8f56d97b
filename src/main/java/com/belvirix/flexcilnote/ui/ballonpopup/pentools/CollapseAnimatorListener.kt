/*
 * Finishes a height-collapse animation on a view group: when the animator ends, the group's layout
 * height is set to the pen editing popup height from DrawingResources and the group is hidden with
 * GONE, while start, cancel and repeat events are ignored.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import app.control.DrawingResources

class CollapseAnimatorListener(val view: ViewGroup) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        val layoutParams = view.getLayoutParams()
        if (layoutParams != null) {
            layoutParams.height = DrawingResources.penEditingPopupSize.height.toInt()
        }
        view.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
