package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

/**
 * One of the activity's deferred steps, chosen by [taskId]: 3 ends the sync overlay once its fade
 * is over, 6 reports a restore that failed. Other ids do nothing.
 */
class StartupIntentTask(
    private val activity: MainActivity,
    private val taskId: Int
) : Runnable {

    override fun run() {
        when (taskId) {
            3 -> {
                // The overlay was faded out; it goes now and gets full opacity back for its next
                // showing, and the library shows what the sync brought.
                activity.syncProgressLayout?.alpha = 1.0f
                activity.onAutoSyncCompleted(true)
            }
            6 -> Toast.makeText(activity, R.string.msg_failed_restore_to_unzip, Toast.LENGTH_SHORT).show()
        }
    }
}
