package com.amplifyframework.devmenu

import android.view.View
import writing.pen.PenManager
import writing.pen.ToolState

/**
 * Click listener of the simple toolbar, chosen by mode: 6 is the simple pen button, which selects
 * the ball-pen slot.
 */
class SimplePenClickListener(private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            6 -> PenManager.selectPen(ToolState.getBallPenIndex(), true)
        }
    }
}
