/*
 * Runs a backup of the given file items off the calling thread. run() reads the progress title and
 * message format strings from the activity's resources. It then launches backupFilesCoroutine on
 * the IO dispatcher with the temp paths, cancel listener and optional result callback.
 */
package app.mainui

import app.callbacks2.ProcessingResultListener
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.backupFilesCoroutine
import app.fileitem.FileItem
import com.belvirix.flexcilnote.BackupCancelListener
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupTaskRunnable(
    private val activity: MainActivity,
    private val backupDocumentCount: Int,
    private val backupTempRootDir: String,
    private val backupFileItemList: List<FileItem>,
    private val cancelListener: BackupCancelListener,
    private val backupTempDocumentsPath: String,
    private val backupTempFilesPath: String?,
    private val callback: ProcessingResultListener?
) : Runnable {
    override fun run() {
        val title = activity.resources.getString(R.string.progressing_title_backup_fmt)
        val msg = activity.resources.getString(R.string.msg_backup_processing_fmt)
        val count = backupDocumentCount

        // A new scope is created on each run and not kept, and run() returns as soon as the
        // coroutine is launched, before the backup finishes.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            backupFilesCoroutine(
                activity,
                backupTempRootDir,
                backupFileItemList,
                cancelListener,
                count,
                title,
                msg,
                backupTempDocumentsPath,
                backupTempFilesPath,
                callback
            )
        }
    }
}
