/*
 * Adds drag-and-drop and per-row swipe control to the annotation list's SwipeRecyclerView. On a
 * long press it builds an empty plain-text clip labelled flx_annotation_drag and a card shadow in
 * the dragging colour, then starts a global drag so views in other windows can receive the drop.
 * It then marks the row's background as long-selected and tells longClickPopupListener.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import android.content.ClipData
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import app.belradex.CardDragShadowBuilder
import app.belradex.DragListener

class AnnotationRecycleView : SwipeRecyclerView, AnnotationAdapter.AnnotationDragListener {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var dragShadow: CardDragShadowBuilder? = null

    /**
     * getColor(id, theme) is the Resources overload that takes a theme; white is returned if
     * resources are null.
     */
    private fun getCompatColor(id: Int): Int {
        val res = context.resources
        if (res != null) {
            return res.getColor(id, null)
        }
        return Color.WHITE
    }

    var longClickPopupListener: DragListener? = null

    override fun onItemLongClick(position: Int, v: View?): Boolean {
        // Returning false for a missing view leaves the long click unconsumed, so no drag starts.
        if (v == null) {
            return false
        }
        val clipData = ClipData.newPlainText("flx_annotation_drag", "")
        dragShadow = CardDragShadowBuilder(v, getCompatColor(R.color.color_writing_sidemenu_bookmark_item_dragging_bg), true)
        v.startDragAndDrop(clipData, dragShadow, null, View.DRAG_FLAG_GLOBAL)
        v.setBackgroundResource(R.color.color_side_item_long_select)
        longClickPopupListener?.onLongPress(position, v)
        return true
    }

    /**
     * Only a row that is laid out now with an AnnotationItemHolder can report swipeEnabled; an
     * off-screen position or another holder type gives false.
     */
    override fun isSwipeItemMenuEnabled(position: Int): Boolean {
        val aHolder = findViewHolderForAdapterPosition(position) as? AnnotationAdapter.AnnotationItemHolder

        if (aHolder != null) {
            return aHolder.swipeEnabled
        }
        return false
    }
}
