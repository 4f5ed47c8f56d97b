package app.share

import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.callbacks2.ProcessingStateListener
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R

// type 0 updates the processing message, 1 reports a failed save to downloads,
// any other value reports it and then hands over to the activity.
class FileSharedRunnable(private val type: Int, private val activity: WritingViewActivity, private val text: String) : Runnable {

    /**
     * With this constructor, type defaults to 0, which is the progress-message update.
     */
    constructor(activity: WritingViewActivity, text: String) : this(0, activity, text)

    override fun run() {
        when (type) {
            0 -> {
                val defaultProgress = activity.defaultProgress
                // If the progress view is showing, it gets the
                // message. Otherwise the current slide-up content gets it, but only if it
                // implements ProcessingStateListener.
                if (defaultProgress != null && defaultProgress.visibility == View.VISIBLE) {
                    activity.defaultProgress?.setMessage(text)
                } else {
                    val group = activity.slideUpContainer?.getCurrentContentViewGroup()?.get() as ViewGroup?
                    val processingStateListener = group as? ProcessingStateListener
                    processingStateListener?.setProcessingMessage(text)
                }
            }
            1 -> {
                val string = activity.resources.getString(R.string.msg_failed_save_to_download_fmt)
                // The path shown is the downloads folder name joined to text, e.g.
                // "Download/report.pdf" when text is "report.pdf".
                val message = String.format(string, Environment.DIRECTORY_DOWNLOADS + "/" + text)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
            else -> {
                val string = activity.resources.getString(R.string.msg_failed_save_to_download_fmt)
                val message = String.format(string, Environment.DIRECTORY_DOWNLOADS + "/" + text)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                // Only this branch goes on to the activity's failure handling after the toast.
                WritingViewActivity.handleSaveToDownloadFailure(activity)
            }
        }
    }
}
