package pdfviewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.PointF
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import pdfview.PdfView

/**
 * Runs PdfView's flings (through an OverScroller that the view polls in computeScroll) and its
 * animated moves and zooms.
 */
class AnimationManager(val pdfView: PdfView) {
    val scroller = OverScroller(pdfView.context)
    private var animation: ValueAnimator? = null

    /** A fling of the scroller is running. */
    var flinging = false
    /** A fling turned into a page move is running. */
    var pageFlinging = false
    val animating: Boolean get() = animation?.isRunning == true
    val isRunning: Boolean get() = animating || flinging
    val isAnimating: Boolean get() = animating
    val isFlinging: Boolean get() = flinging
    val isScrolling: Boolean get() = !scroller.isFinished

    /** Scrolls the view vertically from one offset to another. */
    fun animateScrollTo(from: Float, to: Float, onEnd: Runnable?) = startYAnimation(from, to, onEnd)

    fun startXAnimation(from: Float, to: Float, onEnd: Runnable?) {
        start(from, to, onEnd) { pdfView.moveTo(it, pdfView.currentYOffset, true) }
    }

    fun startYAnimation(from: Float, to: Float, onEnd: Runnable?) {
        start(from, to, onEnd) { pdfView.moveTo(pdfView.currentXOffset, it, true) }
    }

    fun startZoomAnimation(centerX: Float, centerY: Float, from: Float, to: Float) {
        start(from, to, null) { pdfView.zoomCenteredTo(it, PointF(centerX, centerY)) }
    }

    private fun start(from: Float, to: Float, onEnd: Runnable?, apply: (Float) -> Unit) {
        stopAnimation()
        animation = ValueAnimator.ofFloat(from, to).apply {
            interpolator = DecelerateInterpolator()
            duration = 400
            addUpdateListener { apply(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) {
                    pageFlinging = false
                    pdfView.refreshPages()
                    pdfView.finishScroll()
                    onEnd?.run()
                }
            })
            start()
        }
    }

    /** Called from PdfView.computeScroll: moves the view along a running fling. */
    fun computeFling() {
        if (!flinging) return
        if (scroller.computeScrollOffset()) {
            pdfView.moveTo(scroller.currX.toFloat(), scroller.currY.toFloat(), true)
        } else {
            flinging = false
            pdfView.refreshPages()
            pdfView.finishScroll()
        }
    }

    fun stopAnimation() {
        animation?.cancel()
        animation = null
    }

    fun stopScroller() {
        flinging = false
        scroller.forceFinished(true)
    }

    fun stopAll() {
        stopAnimation()
        stopScroller()
        pageFlinging = false
    }

    /** A fling of the scroller is running (the name the posted fling stop reads). */
    val mFling: Boolean get() = flinging

    /** Stops a running fling of the scroller. */
    fun stopFling() = stopScroller()

    /** The ScrollController calls the view's scroll animator this way. */
    fun stop() = stopAll()
}
