/*
 * When a document tab animation ends, clears the tab list's drag item, then empties and hides the
 * drag image, skipping each view that is null.
 */
package app.writing.listeners

import android.view.View
import com.belvirix.flexcilnote.writingView.WritingFragment

class DocTabAnimationEndListener(val fragment: WritingFragment) : android.animation.AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: android.animation.Animator) {
        fragment.docTabList?.let {
            it.recyclerView?.resetDragItem()
        }
        fragment.docTabDragImage?.let {
            it.setImageBitmap(null)
        }
        fragment.docTabDragImage?.setVisibility(View.GONE)
    }
}
