/*
 * A popup panel with two tappable rows, correction and wrong. Once inflated, it gives each row a
 * click handler built from the code 22 and this view. It also keeps an optional listener that
 * takes a Boolean state. Closing the popup needs no cleanup here.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.masking

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.click.ClickDispatcher
import app.popup3.AudioOptionsView
import com.belvirix.flexcilnote.edu.R

class MaskingCheckLayout(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(
    context,
    attrs
), AudioOptionsView {
    companion object {
        val DEFAULT_STATE: Int = 0
    }

    @JvmField
    var listener: OnMaskingCheckListener? = null

    interface OnMaskingCheckListener {
        fun onStateChanged(state: Boolean)
    }

    override fun onPopupClosed() {

    }

    /**
     * This runs after the children are inflated, so both rows can be found by id. A missing row,
     * or one whose root is not a LinearLayout, fails the safe cast and gets no handler.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<View>(R.id.id_masking_correction) as? LinearLayout)?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(22, this))

        (findViewById<View>(R.id.id_masking_wrong) as? LinearLayout)?.setOnClickListener(ClickDispatcher(22, this))
    }

    fun setListener(listener: OnMaskingCheckListener) {
        this.listener = listener
    }
}
