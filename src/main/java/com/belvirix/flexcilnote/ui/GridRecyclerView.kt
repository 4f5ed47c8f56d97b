/*
 * RecyclerView base that sizes GridLayoutManager columns from its width and a cell width read from
 * two dimension resources at construction. Width changes from onSizeChanged and configuration
 * changes both go through updateSpanCount, which subclasses override. It sets the span count,
 * reports the usable width and count to an optional listener, and rebinds all items. Layout
 * managers of other types are left untouched.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R

open class GridRecyclerView(
    context: Context,
    attrs: AttributeSet?
): RecyclerView(
    context, attrs
) {
    public interface SpanCountListener {
        public fun onSpanCountChanged(spanWidth: Int, count: Int)
    }

    var updateGridSpanCountListener: SpanCountListener? = null

    fun setOnUpdateGridSpanCountListener(listener: SpanCountListener?) {
        updateGridSpanCountListener = listener
    }

    var gridItemWidth: Float = 0f

    /** Width of one grid cell in pixels; the span count follows from it. */
    fun setGridItemWidth(width: Number) {
        gridItemWidth = width.toFloat()
    }

    init {
        val gridItemDimen: Float = resources.getDimension(R.dimen.grid_item_width)
        val gridItemMargin: Float = resources.getDimension(R.dimen.grid_item_margin)
        // The cell width counts one margin, so each column holds an item plus its spacing.
        gridItemWidth = gridItemDimen + gridItemMargin
    }

    open fun updateSpanCount(width: Int, needToRefresh: Boolean) {
        val spacingWidth: Float = gridItemWidth
        val newSpanWidth: Int = width - (paddingLeft + paddingRight)
        // Truncating division of the width left after padding, floored at 1. For example, 1080 px
        // with 20 px padding on each side leaves 1040, and 1040 / 250f gives 4 columns.
        val spanCount: Int =
            Math.max(if (spacingWidth <= 0) 1 else (newSpanWidth / spacingWidth).toInt(), 1)
        val newLayoutManager = layoutManager as? GridLayoutManager
        newLayoutManager?.setSpanCount(
            spanCount
        )
        updateGridSpanCountListener?.onSpanCountChanged(newSpanWidth, spanCount)
        adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 1)
    }

    var lastWidth: Int = 0
    var layoutAnimating: Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration?) {
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        super.onConfigurationChanged(newConfig)
        // The recount is posted 100 ms later so that it reads the width after the new
        // configuration's layout.
        postDelayed({ updateSpanCount(width, true) }, 100L)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // While layoutAnimating is true, size changes are skipped and lastWidth keeps its old
        // value.
        if (!layoutAnimating) {
            val width = width
            // Changes to height alone keep the same width and do not trigger a recount.
            if (lastWidth != width) {
                lastWidth = width
                updateSpanCount(width, true)
            }
        }
    }
}
