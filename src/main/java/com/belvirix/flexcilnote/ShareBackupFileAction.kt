/*
 * Shares an existing backup file through the system chooser with read and write URI grants, then
 * reports completion to the optional listener; a missing file only dismisses the listener.
 */
package com.belvirix.flexcilnote

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.callbacks2.ProcessingResultListener
import java.io.File

internal class ShareBackupFileAction(
    private val filePath: String,
    private val activity: MainActivity,
    private val fileName: String,
    private val listener: ProcessingResultListener?
) {
    suspend operator fun invoke() {
        val backupfile = File(filePath)
        if (backupfile.exists()) {
            val intent = Intent()
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.action = Intent.ACTION_SEND
            intent.type = "application/flex"
            // The content URI comes from the FileProvider whose authority is the package name plus
            // a fixed suffix, which must match the provider declared in the manifest.
            val backUri: Uri =
                FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".sharefileprovider",
                    backupfile
                )
            // The raw path and file name travel as extras beside the stream URI.
            intent.putExtra("flexciluri", filePath)
            intent.putExtra("flexcilfilename", fileName)
            intent.putExtra(Intent.EXTRA_STREAM, backUri)
            activity.startActivityForResult(
                Intent.createChooser(intent, "BackupToNoteApp"),
                4500
            )
            listener?.onComplete()
        } else {
            listener?.onDismiss()
        }
    }
}
