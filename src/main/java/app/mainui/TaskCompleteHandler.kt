/*
 * Completion listener for a string-returning Task, with its behaviour chosen by kind. For any kind
 * other than 0, a successful task's result is saved through CloudSyncPrefs.saveFcmToken with false
 * as the last argument. Failed tasks are ignored.
 */
package app.mainui

import android.content.Context
import com.belvirix.flexcilnote.BelvirixNoteApplication
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import app.cloudsync.CloudSyncPrefs

class TaskCompleteHandler(
    private val context: Context,
    private val kind: Int
) : OnCompleteListener<String> {
    override fun onComplete(result: Task<String>) {
        when (kind) {
            0 -> {
                context as BelvirixNoteApplication
                result.isSuccessful
            }
            else -> {
                if (result.isSuccessful) {
                    val token = result.result!!
                    CloudSyncPrefs.saveFcmToken(context, token, false)
                }
            }
        }
    }
}
