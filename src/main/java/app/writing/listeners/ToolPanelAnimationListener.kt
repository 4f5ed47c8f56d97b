package app.writing.listeners

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Ends the animated move of a dragged tool button's image onto its panel: the drag image is
 * cleared and the panel the button went to is laid out again.
 */
class ToolPanelAnimationListener(
    private val pageView: FrameLayout,
    private val fragment: WritingFragment
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        fragment.dragImage?.setImageBitmap(null)
        fragment.dragImage?.visibility = View.GONE
        pageView.requestLayout()
        fragment.refreshToolbarLayout(false)
    }
}
