/*
 * Grid RecyclerView that switches between a multi-column grid and a one-column list, held in
 * viewType. Size and configuration changes in GridRecyclerView call the override here.
 * setGridViewType can also recount columns at once for the current width. After the span count is
 * set, refreshItems rebinds every item, waiting while item animations run.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.callbacks2.ViewType

class GridListRecyclerView(
    context: Context,
    attrs: AttributeSet?
) : GridRecyclerView(
    context, attrs
) {
    var viewType: ViewType = ViewType.VIEWTYPE_GRID

    fun getGridViewType(): ViewType = viewType

    fun setGridViewType(type: ViewType, adjustViewWidth: Boolean) {
        viewType = type
        if (adjustViewWidth) {
            CoroutineScope(Dispatchers.IO)
            updateSpanCount(width, true)
        }
    }

    override fun updateSpanCount(width: Int, needRefresh: Boolean) {
        if (viewType == ViewType.VIEWTYPE_GRID) {
            val newLayoutManager = layoutManager as? GridLayoutManager
            // Divides the whole view width, padding included, by the cell width and truncates. For
            // example, 1000 / 240f = 4.16 gives 4 columns, and a zero cell width or a narrow view
            // still gives 1.
            newLayoutManager?.setSpanCount(
                Math.max(
                    if (gridItemWidth <= 0) 1 else (width / gridItemWidth).toInt(), 1
                )
            )
        } else {
            val newLayoutManager = layoutManager as? GridLayoutManager
            // List mode uses one column whatever the width.
            newLayoutManager?.setSpanCount(1)
        }
        if (needRefresh) {
            refreshItems()
        }
    }

    /** Recomputes the columns for [width], as the library does after its items change. */
    fun updateColumns(width: Int, needRefresh: Boolean) = updateSpanCount(width, needRefresh)

    fun refreshItems() {
        if (isAnimating) {
            // Try again once the running item animations are over
            postDelayed({ refreshItems() }, 120L)
            return
        }
        // This rebinds every item in place, so each holder redraws for the new column count.
        adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 1)
    }
}
