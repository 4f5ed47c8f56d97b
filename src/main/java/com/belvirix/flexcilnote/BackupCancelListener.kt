/*
 * Click listener that raises a cancel flag, which the backup loop checks before each item, and
 * shows a cancellation message.
 */
package com.belvirix.flexcilnote

import android.view.View
import com.belvirix.flexcilnote.edu.R

class BackupCancelListener(private val activity: MainActivity) : View.OnClickListener {
    var isCanceled: Boolean = false

    override fun onClick(view: View?) {
        isCanceled = true
        activity.showMessage(R.string.progressing_msg_canceled)
    }
}
