/*
 * Records a cancel click in a public flag that the task listeners poll, then shows the canceled
 * message and hides progress.
 */
package com.belvirix.flexcilnote

import android.view.View
import app.callbacks2.ProcessingLayoutController
import com.belvirix.flexcilnote.edu.R

class CancelClickListener(private val processingLayout: ProcessingLayoutController?) : View.OnClickListener {
    var canceled = false

    override fun onClick(v: View?) {
        canceled = true
        processingLayout?.setMessageRes(R.string.progressing_msg_canceled)
        processingLayout?.hideProgress()
    }
}
