/*
 * Reacts to a processing result: completion signs out through EduClient, which gets two callbacks,
 * one posting MainTask with 1 to the UI thread and the other posting a ToastRunnable with a
 * message; start and dismiss do nothing.
 */
package app.mainui

import app.callbacks2.ProcessingResultListener
import app.education2.EduClient
import com.belvirix.flexcilnote.MainActivity

internal class BackupCallbacks(
    private val activity: MainActivity,
) : ProcessingResultListener {
    override fun onStart() {
    }

    override fun onComplete() {
        EduClient.signOut(
            this.activity,
            { activity.runOnUiThread(MainTask(this.activity, 1)) },
            { msg: String -> activity.runOnUiThread(ToastRunnable(this.activity, msg)) },
        )
    }

    override fun onDismiss() {
    }
}
