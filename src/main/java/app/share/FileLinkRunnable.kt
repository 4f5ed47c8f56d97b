/*
 * Shows a toast saying the file at path was saved under the Downloads directory. The message comes
 * from a format string resource filled with the joined directory and path. Mode 0 only shows the
 * toast; any other mode also calls WritingViewActivity.refreshOnUi on the activity afterwards.
 */
package app.share

import android.os.Environment
import android.widget.Toast
import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R

class FileLinkRunnable(val mode: Int, val activity: WritingViewActivity, val path: String) : Runnable {
    override fun run() {
        val template: String
        val message: String
        when (this.mode) {
            0 -> {
                template = this.activity.getResources().getString(R.string.msg_complete_save_to_download_fmt)
                // The format string receives one argument: Environment.DIRECTORY_DOWNLOADS, a
                // slash and path, joined by concatThree.
                message = String.format(template, ActivityUtils.concatThree(Environment.DIRECTORY_DOWNLOADS, "/", this.path))
                Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show()
            }
            else -> {
                template = this.activity.getResources().getString(R.string.msg_complete_save_to_download_fmt)
                message = String.format(template, ActivityUtils.concatThree(Environment.DIRECTORY_DOWNLOADS, "/", this.path))
                Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show()
                // Runs only outside mode 0, after the toast has been queued.
                WritingViewActivity.refreshOnUi(this.activity)
            }
        }
    }
}
