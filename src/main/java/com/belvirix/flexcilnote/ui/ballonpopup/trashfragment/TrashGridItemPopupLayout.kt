/*
 * A popup layout with restore and delete buttons, each wired in onFinishInflate to a click object
 * built from a numeric code and this layout. It carries the fileKey and callback that
 * TrashActionListener reads once processing completes.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.trashfragment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.amplifyframework.devmenu.SharedClickListener
import com.belvirix.flexcilnote.edu.R
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView

class TrashGridItemPopupLayout : LinearLayout, AudioOptionsView {
    /**
     * onDone is called by TrashActionListener after the permanent delete; onActionRequested
     * receives a TrashActionListener.
     */
    interface TrashItemCallback {
        fun onDone()
        fun onActionRequested(listener: TrashActionListener)
    }

    companion object {
        const val defaultValue = 0
    }

    /**
     * Read with !! by TrashActionListener.onComplete, so it must hold a key before that runs.
     */
    var fileKey : String? = null
    /**
     * Closing the popup has no effect here.
     */
    override fun onPopupClosed() = Unit

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.id_btn_restore)?.setOnClickListener(
            ViewClickDispatcher(26, this)
        )
        findViewById<View>(R.id.id_btn_delete)?.setOnClickListener(
            SharedClickListener(29, this)
        )
    }

    var listener: TrashItemCallback? = null
}
