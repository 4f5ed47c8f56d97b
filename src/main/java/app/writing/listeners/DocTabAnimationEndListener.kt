package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

class DocTabAnimationEndListener(val t: WritingFragment) : android.animation.AnimatorListenerAdapter() {

    /**
     * Resets the dragged tab item, then clears the drag image bitmap before hiding it.
     */
    override fun onAnimationEnd(animation: android.animation.Animator) {
        t.docTabList?.let {
            it.recyclerView?.resetDragItem()
        }
        t.docTabDragImage?.let {
            it.setImageBitmap(null)
        }
        t.docTabDragImage?.setVisibility(View.GONE)
    }
}
