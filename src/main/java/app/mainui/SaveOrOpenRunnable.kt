/*
 * A posted UI step that either opens a file in WritingViewActivity, passing the path as the
 * "openfilekey" extra, or shows a toast saying the save to Downloads has finished. The order of
 * the constructor arguments picks the mode: (path, activity) gives the toast, and (activity, path)
 * opens the file.
 */
package app.mainui

import android.content.Intent
import android.os.Environment
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R

class SaveOrOpenRunnable private constructor(
    // 0: report a finished save to Downloads, otherwise open the file in the writing view
    private val mode: Int,
    private val path: String,
    private val activity: MainActivity
) : Runnable {

    constructor(path: String, activity: MainActivity) : this(0, path, activity)

    constructor(activity: MainActivity, path: String) : this(1, path, activity)

    override fun run() {
        val path = this.path
        val activity = this.activity
        if (mode != 0) {
            val intent = Intent(activity, WritingViewActivity::class.java)
            intent.putExtra("openfilekey", path)
            activity.startActivity(intent)
            return
        }
        val strFmt = activity.resources.getString(R.string.msg_complete_save_to_download_fmt)
        // The message shows the path under the Downloads directory name, for example
        // "Download/a.pdf" for path a.pdf.
        val formatArgs = Environment.DIRECTORY_DOWNLOADS + "/" + path
        val message = String.format(strFmt, *arrayOf<CharSequence>(formatArgs))
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
