/*
 * Restores a backup file while keeping MainActivity's isRestoring and restoreFinished flags and
 * its progress dialog in step. run checks free space, then takes one of two branches. A non-flx
 * backup is unzipped into unzipDir and scanned on the main thread. A flx file is handed straight
 * to MainActivity.openFileFromPath. scanBackup reads the info metadata, rejects major versions
 * below 4, collects RestoreInfo entries from the Documents folder and posts them to a
 * DispatchTask.
 */
package app.mainui

import android.util.Log
import android.widget.Toast
import app.backup.BackupMetadata
import app.dispatch2.DispatchTask
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import app.document.core.SearchIndex
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import geometry.FileStorage.BitmapDecoder
import geometry.Version
import geometry.ZipUtils
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RestoreToTask(
    private val activity: MainActivity,
    private val backupPath: String,
    private val baseDir: String?,
    private val unzipDir: String
) {
    /**
     * Every failure path clears isRestoring, sets restoreFinished and calls
     * BitmapDecoder.clearRestoreBackup(); a new exit path must do the same.
     */
    fun run() {
        try {
            val backupFile = File(backupPath)
            // File.length() returns 0 for a missing file, so a missing backup passes the space
            // check.
            val backupFileSize = backupFile.length()
            // Space needed for the restore is estimated at 2.5 times the backup size (in KB)
            val storageSize = (backupFileSize / 1024 * 2.5).toLong()
            val availableStorageSize = (activity.getExternalFilesDir(null)?.usableSpace ?: 0L) / 1024

            // Both sides are in KB. A 4194304-byte backup gives 4096 KB × 2.5 = 10240 KB needed.
            // The size is divided by 1024 as an integer before the multiply, so a backup under 1
            // KB needs nothing.
            if (storageSize > availableStorageSize) {
                activity.isRestoring = false
                activity.restoreFinished = true
                // hideProgress and the toast are sent to the main dispatcher, so the flags and
                // clearRestoreBackup take effect before they run.
                CoroutineScope(Dispatchers.Main).launch {
                    activity.hideProgress()
                    Toast.makeText(
                        activity,
                        R.string.msg_not_enough_stroage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                BitmapDecoder.clearRestoreBackup()
                return
            }

            // The comparison ignores case, so FLX or Flx also takes the direct-open branch.
            val isFlx = BitmapDecoder.trimPathSuffix(backupPath).compareTo("flx", ignoreCase = true) == 0

            if (!isFlx){
                // unzipDir is emptied and recreated so that files from an earlier extraction
                // cannot mix into the scan.
                val unzipDirectoryFile = File(unzipDir)
                if (unzipDirectoryFile.exists()){
                    unzipDirectoryFile.deleteRecursively()
                }
                unzipDirectoryFile.mkdirs()

                val success = ZipUtils.unzip(backupFile.absolutePath, unzipDir)
                if (success){
                    // scanBackup touches views and shows toasts directly, so it is launched on the
                    // main dispatcher.
                    CoroutineScope(Dispatchers.Main).launch {
                        scanBackup(unzipDir, baseDir)
                    }
                } else {
                    // This path clears isRestoring and sets restoreFinished, like the other
                    // failure paths.
                    activity.isRestoring = false
                    activity.restoreFinished = true
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.hideProgress()
                        Toast.makeText(activity, R.string.msg_failed_restore_to_unzip, Toast.LENGTH_SHORT).show()
                        BitmapDecoder.clearRestoreBackup()
                    }
                }
            } else {
                val backupFilePath = backupFile.absolutePath

                // When openFileFromPath reports success, run leaves isRestoring and
                // restoreFinished unchanged.
                val success = MainActivity.openFileFromPath(activity, backupFilePath, baseDir)

                if (!success){
                    activity.isRestoring = false
                    activity.restoreFinished = true
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.hideProgress()
                        Toast.makeText(activity, R.string.msg_failed_restore_to_unzip, Toast.LENGTH_SHORT).show()
                    }
                    BitmapDecoder.clearRestoreBackup()
                }
            }
        } catch (_: Exception){
            // Any exception thrown above ends the restore without a toast; only the progress
            // dialog is hidden.
            activity.isRestoring = false
            activity.restoreFinished = true
            CoroutineScope(Dispatchers.Main).launch {
                activity.hideProgress()
            }
            BitmapDecoder.clearRestoreBackup()
        }
    }

    private fun scanBackup(extractedPath: String, baseDirectory: String?) {
        // Both info and Documents are looked up under the directory findInfoDirectory returns, not
        // under extractedPath itself.
        val documentsRoot = MainActivity.findInfoDirectory(extractedPath)
        val infoFile = "%s/%s".format(documentsRoot, "info")
        // The default version is 1.0.0. A missing info file, or JSON that fails to parse,
        // therefore falls into the unsupported-version branch below.
        var backupMetadata = BackupMetadata(version = "1.0.0")

        if (!File(infoFile).exists()) {
            Log.w("BackupFile", "infoFile Not Exist")
        } else {
            val gson = Gson()
            val fileReader = FileReader(infoFile)
            try {
                backupMetadata = gson.fromJson(fileReader, BackupMetadata::class.java)
            } catch (_: Exception) {
            } finally {
                fileReader.close()
            }
        }
        val backupVersion = Version.Parser.parse(backupMetadata.version)
        // Backups with a major version below 4 are not supported
        if (backupVersion.major < 4) {
            activity.isRestoring = false
            activity.restoreFinished = true
            activity.hideProgress()
            Toast.makeText(activity, R.string.msg_unsupported_version_backupfile, Toast.LENGTH_SHORT).show()
            BitmapDecoder.clearRestoreBackup()
            return
        }

        val directory = File(documentsRoot)
        var isValidBackup = false

        if (directory.exists()) {
            val files = directory.list()
            // A valid backup needs both an info entry and a Documents entry in documentsRoot.
            // Otherwise isValidBackup stays false and the wrong-backup toast is shown.
            if (files != null && files.contains("info") && files.contains("Documents")) {
                val documentsPath = "%s/%s".format(documentsRoot, "Documents")
                val documentsDirectory = File(documentsPath)
                if (documentsDirectory.exists() && documentsDirectory.isDirectory) {
                    val entry = mutableListOf<RestoreInfo>()
                    // Subdirectories are expanded through DocumentManager.collectFlexFiles. A
                    // loose file joins only if the text after its last dot is exactly lowercase
                    // flx, unlike the case-insensitive check in run. A name with no dot is
                    // compared whole.
                    documentsDirectory.listFiles()?.forEach {
                        if (it.isDirectory) {
                            val items = DocumentManager.collectFlexFiles(it, baseDirectory)
                            entry.addAll(items)
                        } else {
                            if(it.path.substringAfterLast("/").substringAfterLast(".") == "flx"){
                                entry.add(RestoreInfo(it, baseDirectory))
                            }
                        }
                    }
                    // The SearchIndex is stored on the activity, keyed by documentsRoot, before
                    // the post, so it is already set when the DispatchTask runs.
                    val searchIndex = SearchIndex()
                    activity.searchIndex = searchIndex
                    searchIndex.key = documentsRoot
                    activity.window.decorView.post(
                        DispatchTask(
                            activity,
                            4,
                            entry
                        )
                    )
                    // The restore flags are left unchanged here, and the task is posted even when
                    // entry is empty.
                    isValidBackup = true
                }
            }
        }
        if (!isValidBackup) {
            activity.isRestoring = false
            activity.restoreFinished = true
            activity.hideProgress()
            Toast.makeText(activity, R.string.wrong_backup_file,
                Toast.LENGTH_SHORT).show()
            BitmapDecoder.clearRestoreBackup()
        }
    }
}
