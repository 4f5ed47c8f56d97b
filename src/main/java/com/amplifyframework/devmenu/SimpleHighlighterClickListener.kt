package com.amplifyframework.devmenu

import android.view.View
import writing.pen.PenManager
import writing.pen.ToolState

/**
 * Click listener of the simple toolbar, chosen by mode: 5 is the simple highlighter button, which
 * selects the highlighter slot.
 */
class SimpleHighlighterClickListener(private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            5 -> PenManager.selectPen(ToolState.getHighlighterIndex(), true)
        }
    }
}
