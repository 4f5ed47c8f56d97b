/*
 * A view that fills itself with one fixed colour while AnimatorCallback drives its alpha from an
 * animated value that rises and then falls, and hides the view when the animation ends or is
 * cancelled.
 */
package com.belvirix.flexcilnote.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class BlinkView : View {
    private var animator: ValueAnimator? = null

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    private var backgroundColor = Color.argb(0f, 1f, 1f, 1f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawColor(backgroundColor)
    }

    internal inner class AnimatorCallback : ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            // Values above 1 are mirrored back down: 1.5 gives 0.5 and 2 gives 0, so a run from 0
            // to 2 fades in and then out.
            var value = animation.animatedValue as Float
            if (value > 1) {
                value = 2 - value
            }
            alpha = value
            invalidate()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // INVISIBLE keeps the view's layout space, and the cancel path does the same.
            visibility = INVISIBLE
        }

        override fun onAnimationCancel(animation: Animator) {
            visibility = INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }
}
