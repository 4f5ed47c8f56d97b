/*
 * Links one step of a sequential URI import to the activity's processing UI. It shows an "n of
 * total" progress message and forwards message updates. When shown, it moves on to the next URI
 * through MainActivity.processUriListSequentially. hideProgress marks the step canceled, so a
 * later show() stops advancing, and it reports through the listener's onStart.
 */
package app.mainui

import android.net.Uri
import android.view.View
import app.callbacks2.ProcessingLayoutController
import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

class ImportProgressListener(
    private val index: Int,
    private val activity: MainActivity,
    private val listener: ProcessingResultListener?,
    private val selectedUris: List<Uri?>
) : ProcessingLayoutController {

    private var canceled = false

    override fun setCancelListener(listener: View.OnClickListener) {
        val msgFmt = activity.resources.getString(R.string.progressing_title_adddoc_fmt)
        // The 1-based position is capped at the list size. With 3 URIs, index 2 gives 3 of 3, and
        // an index past the end still shows 3 of 3.
        val displayIndex = java.lang.Math.min(index + 1, selectedUris.size)
        val totalCount = selectedUris.size
        val formatArgs = arrayOf(displayIndex, totalCount)
        val progressMsg = java.lang.String.format(msgFmt, *formatArgs)
        val btnText = activity.resources.getString(R.string.progressing_msg_getfile)
        activity.setProcessingCancelListener(listener)
        activity.showProgressMessage(btnText, progressMsg)
    }

    override fun show() {
        if (canceled) return
        MainActivity.processUriListSequentially(index + 1, activity, listener, selectedUris)
    }

    override fun setMessageText(msg: String) {
        activity.setProcessingMessage(msg, null)
    }

    override fun setMessageRes(messageRes: Int) {
        activity.setProcessingMessageRes(messageRes)
    }

    override fun hideProgress() {
        canceled = true
        activity.setProcessingMessageRes(R.string.progressing_msg_canceled)
        listener?.onStart()
    }
}
