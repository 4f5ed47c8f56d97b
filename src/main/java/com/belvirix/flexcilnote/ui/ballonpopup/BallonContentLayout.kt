package com.belvirix.flexcilnote.ui.ballonpopup

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import app.document.popup.BallonCallback
import app.popup3.PopupCallback

class BallonContentLayout : LinearLayout, PopupCallback {

    /**
     * Setting a new layout first removes the previous one, so at most one content view is attached
     * here at a time; assigning null only removes the old view.
     */
    var contentLayout: ViewGroup? = null
        set(value) {
            val layout = field
            if (layout != null) {
                removeView(layout)
            }
            field = value
            value?.let { addView(it) }
        }

    var ballonContainerController: PopupCallback? = null

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
    }

    /**
     * Both dismiss paths only forward to the controller; with no controller set they do nothing.
     */
    fun dismiss() {
        ballonContainerController?.onDismiss()
    }

    fun dispatchDismiss(ballonCallback: BallonCallback?) {
        ballonContainerController?.onSelect(ballonCallback)
    }

    override fun onDismiss() {
        dismiss()
    }

    override fun onSelect(ballonCallback: BallonCallback?) {
        dispatchDismiss(ballonCallback)
    }
}
