/*
 * Frame that holds one content view at a time and can set its own width and that view's width
 * together.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.menu

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import app.popup3.AudioOptionsView

class BallonMenuInnerSliderContainerLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(
    context,
    attrs
), AudioOptionsView {
    /**
     * Setting this removes the previous child before adding the new one, so only one stays
     * attached. The new view must not already belong to another parent, or addView fails.
     */
    var contents: ViewGroup? = null
        set(value) {
            field?.also {
                removeView(it)
            }
            field = value
            addView(value)
        }

    override fun onPopupClosed() {

    }

    fun setContentWidth(width: Float) {
        layoutParams?.apply {
            this.width = width.toInt()
        }
        (contents)?.layoutParams?.apply {
            this.width = width.toInt()
        }
        requestLayout()
    }
}
