/*
 * Runs one of four UI actions, chosen by the integer code it was built with, against the owning
 * MainActivity. Because it is a Runnable, it can be posted to run later. A code that matches none
 * of the constants does nothing.
 */
package app.mainui

import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R

class ActionRunnable(
    private val activity: MainActivity,
    private val actionId: Int
) : Runnable {
    override fun run() {
        when (actionId) {
            ACTION_ID_SHOW_RESTORE_TOAST -> {
                val toast = Toast.makeText(
                    activity,
                    R.string.msg_restore_complete,
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

            ACTION_ID_SHOW_WARNING_DIALOG -> {
                activity.showWarningDialog()
            }

            ACTION_ID_SHOW_ELVETIA_DOWNLOAD -> {
                activity.switchFragment(FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD, true)
            }

            ACTION_ID_START_SYNC -> MainActivity.startSync(activity)
        }
    }

    /**
     * Each action needs its own value. If two constants shared a value, only the first matching
     * branch in run would ever execute.
     */
    companion object {
        const val ACTION_ID_SHOW_RESTORE_TOAST = 2
        const val ACTION_ID_SHOW_WARNING_DIALOG = 0
        const val ACTION_ID_SHOW_ELVETIA_DOWNLOAD = 1
        const val ACTION_ID_START_SYNC = 3
    }


}
