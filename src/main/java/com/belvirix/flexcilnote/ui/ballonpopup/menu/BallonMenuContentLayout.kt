/*
 * Frame holding one menu view in contents. It sets that view's width and reports its content size.
 * When the view is a BalloonMenuView, the size comes from the view itself; otherwise this frame's
 * own size is used, with each side at least 10 density-scaled pixels.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.util.AttributeSet
import android.util.SizeF
import android.view.ViewGroup
import android.widget.FrameLayout
import app.control.ViewMetrics
import ui.balloon.BalloonMenuView
import kotlin.math.max

class BallonMenuContentLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(
    context,
    attrs
) {
    var contents: ViewGroup? = null

    /** Callers' name for [contents]. */
    var contentView: ViewGroup?
        get() = contents
        set(value) {
            contents = value
        }

    /**
     * The width changes only if contents already has layout params. toInt truncates, so 120.7
     * becomes 120.
     */
    fun setContentWidth(width: Float) {
        (contents)?.layoutParams?.apply {
            this.width = width.toInt()
        }
        requestLayout()
    }
    fun getContentSize(): SizeF {
        return ((contents as? BalloonMenuView)?.getContentSize()) ?: (SizeF(
            max(10f * ViewMetrics.density, width.toFloat()), max(
                10f * ViewMetrics.density, height.toFloat()
            )
        ))
    }
}
