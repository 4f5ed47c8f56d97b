package app.mainui

import app.callbacks2.ProcessingResultListener
import app.drawing.model.StoragePaths
import app.listener.SettingSyncCallback
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The backup settings' actions on the main screen: back up documents to a .flex file, pick a
 * backup file, and restore it into the chosen folder.
 */
class MainSyncCallbacks(private val activity: MainActivity) : SettingSyncCallback {
    /**
     * The folder [value] (null: the top level) was chosen for the backup file at [keyName]: it is
     * unpacked in the restore folder and its documents restored there.
     */
    override fun onValueSaved(keyName: String, value: String?) {
        activity.isRestoring = true
        activity.showProgress(R.string.progressing_msg_restore, null)
        val unzipDir = StoragePaths.userCachePath + "/restore/flexcilbackup"
        CoroutineScope(Dispatchers.IO).launch { RestoreToTask(activity, keyName, value, unzipDir).run() }
    }

    /** Asks for the backup file to restore; RestoreFromUriTask takes it from there. */
    override fun reset() {
        activity.restorePickerLauncher.launch("*/*")
    }

    /**
     * Opens the settings' document picker ([action]); the picked documents come back to
     * [hasChanges] or [unlinkReferences].
     */
    override fun addAction(action: ProcessingResultListener) {
        action.onComplete()
    }

    /** Backs up the chosen documents; false when nothing was chosen. */
    override fun hasChanges(keys: Set<String>?): Boolean {
        if (keys.isNullOrEmpty()) return false
        activity.backupDocuments(keys, backupFileName(), null)
        return true
    }

    /** The chosen documents are backed up without their linked references. */
    override fun unlinkReferences(keys: Set<String>) {
        hasChanges(keys)
    }

    private fun backupFileName(): String =
        "Backup_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".flex"
}
