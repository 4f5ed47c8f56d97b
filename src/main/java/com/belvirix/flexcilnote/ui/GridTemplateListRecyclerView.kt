/*
 * Grid variant whose column count ignores view padding. It reserves two spacing values from
 * DrawingResources before dividing by the cell width. The listener and the item rebind work as in
 * the base.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import app.control.DrawingResources

class GridTemplateListRecyclerView(
    context: Context,
    attrs: AttributeSet?
) : GridRecyclerView(
    context, attrs
){
    override fun updateSpanCount(width: Int, needToRefresh: Boolean) {
        // Padding is cleared on every recount, so padding set in a layout or in code never narrows
        // this grid.
        setPadding( 0,0,0, 0)
        val spacingWidth: Float = gridItemWidth
        val newSpanWidth: Int = (width - (DrawingResources.noteEditItemSpace + DrawingResources.noteEditItemBetweenSpace)).toInt()
        val spanCount: Int = Math.max(if (spacingWidth <= 0) 1 else (newSpanWidth / spacingWidth).toInt(), 1)

        val newLayoutManager = layoutManager as? GridLayoutManager
        newLayoutManager?.setSpanCount(spanCount)

        updateGridSpanCountListener?.onSpanCountChanged(newSpanWidth, spanCount)
        adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 1)
    }
}
