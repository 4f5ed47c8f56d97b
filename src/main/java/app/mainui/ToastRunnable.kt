/*
 * Holds a Runnable that shows one of two toasts on the activity. The constructor that is called
 * fixes the mode: (activity, message) gives mode 0, and (message, activity) gives mode 1.
 */
package app.mainui

import android.os.Environment
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

internal class ToastRunnable : Runnable {
    val mode: Int
    val activity: MainActivity
    val message: String

    constructor(activity: MainActivity, message: String) {
        this.mode = 0
        this.activity = activity
        this.message = message
    }

    /**
     * Only the order of the arguments tells this constructor apart from the one above.
     */
    constructor(message: String, activity: MainActivity) {
        this.mode = 1
        this.message = message
        this.activity = activity
    }


    override fun run() {
        when (this.mode) {
            0 -> {
                // Only mode 0 hides the progress indicator before showing its toast.
                this.activity.hideProgress()
                Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // A message of "a.pdf" becomes "Download/a.pdf", and that path fills the
                // failed-save format string.
                val joinStrings = Environment.DIRECTORY_DOWNLOADS + "/" + this.message
                val format = String.format(
                    this.activity.resources.getString(R.string.msg_failed_save_to_download_fmt),
                    *arrayOf<Any>(joinStrings)
                )
                Toast.makeText(this.activity, format, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
