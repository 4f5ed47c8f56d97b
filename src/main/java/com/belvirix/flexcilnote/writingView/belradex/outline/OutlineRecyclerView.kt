package com.belvirix.flexcilnote.writingView.belradex.outline

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.belradex.DragListener
import app.listeners.DelayedActionRunnable
import bookmark.Outline
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView

/**
 * The side outline list. A long press on an entry opens its menu through the popup listener; a tap
 * elsewhere closes it.
 */
class OutlineRecyclerView(context: Context, attrs: AttributeSet?) : SwipeRecyclerView(context, attrs),
    OutlineAdapter.OnOutlineItemListener {

    private var longClickPopupListener: DragListener? = null

    fun setLongClickPopupListener(listener: DragListener?) {
        longClickPopupListener = listener
    }

    /** A tap on an entry closes its open menu, or else shows the page the entry links to ([name]). */
    override fun onItemSelected(name: String?) {
        if (longClickPopupListener?.isPopupShown() == true) {
            longClickPopupListener?.onPopupClosed()
            return
        }
        val activity = context as? com.belvirix.flexcilnote.activities.WritingViewActivity ?: return
        val index = name?.let { activity.audioRecordingState.getPageIndex(it) } ?: return
        activity.setFragmentPage(index, true, false)
    }

    /** Not consumed when no popup listener is set, so the row's default long press runs. */
    override fun onItemLongPress(position: Int, view: View): Boolean {
        val listener = longClickPopupListener ?: return false
        listener.onLongPress(position, view)
        return true
    }

    /** Scrolls the entry with this key into view; entries under collapsed parents are not found. */
    fun scrollToOutline(outlineKey: String) {
        val adapter = originAdapter as? OutlineAdapter ?: return
        for (i in 0 until adapter.itemCount) {
            if ((adapter.tree.nodeAt(i)?.data as? Outline)?.getKey() == outlineKey) {
                scrollToPosition(i)
                // The row is blinked once it has been laid out at its new place.
                postDelayed(DelayedActionRunnable(i, 4, this), 150)
                return
            }
        }
    }
}
