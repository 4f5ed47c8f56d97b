/*
 * A GridRecyclerView that always shows one column: updateSpanCount ignores the requested count and
 * the animated flag, sets span 1 and then rebinds every item.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager

class GlobalSearchRecyclerView : GridRecyclerView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun updateSpanCount(spanCount: Int, animated: Boolean) {
        (layoutManager as? GridLayoutManager)?.setSpanCount(1)

        adapter?.notifyItemRangeChanged(0, adapter?.itemCount ?: 1)
    }
}
