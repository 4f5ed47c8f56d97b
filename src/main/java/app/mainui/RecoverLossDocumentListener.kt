/*
 * On completion, backs up the documents list folder and creates a "Recovered Documents" folder
 * item. It then adds a FileItem for each given key whose document folder holds a loadable info
 * file. A toast always shows the recovered count. Only when that count is above zero are the
 * documents refreshed and the DocumentsFragment's FAB state updated.
 */
package app.mainui

import android.util.Log
import android.widget.Toast
import app.callbacks2.ProcessingResultListener
import app.control.FileUtils
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import java.io.File

class RecoverLossDocumentListener(
    private val activity: MainActivity,
    private val lossDocumentKeys: List<String>
) : ProcessingResultListener {
    override fun onStart() {
    }

    override fun onComplete() {
        var recoveredCount = 0
        if (lossDocumentKeys.isNotEmpty()) {
            val sourceDir = StoragePaths.documentsListPath
            // The millisecond timestamp gives each backup folder a distinct name of the form
            // recover_documentlist_<millis>.backup under the documents path.
            val backupSuffix = System.currentTimeMillis()
            val backupDir = String.format(
                "%s/%s",
                StoragePaths.documentsPath,
                String.format("recover_documentlist_%d.backup", backupSuffix)
            )
            // The list is copied before any change, so a copy of the earlier list remains whatever
            // the recovery does.
            FileUtils.copyDirectory(sourceDir, backupDir, "doRecoverLossDocument", false)
            val rootFolder = DocumentManager.createFileItem(null, 0, "Recovered Documents", null, true)
            // Keys are added only if the new folder can be found again; otherwise nothing is
            // recovered and the count stays 0.
            val addedRoot = DocumentManager.findFileItem(rootFolder, true)
            if (addedRoot != null) {
                val basePath = StoragePaths.documentsPath
                for (key in lossDocumentKeys) {
                    val docDirPath = String.format("%s/%s", basePath, key)
                    val docDir = File(docDirPath)
                    // Keys without a document directory, or whose info fails to load, are skipped
                    // and not counted.
                    if (!docDir.exists() || !docDir.isDirectory) {
                        continue
                    }
                    val docInfoPath = String.format("%s/%s", docDirPath, "info")
                    val documentInfo = DocumentInfo.DocumentInfoLoader.load(docInfoPath)
                    if (documentInfo != null) {
                        addedRoot.addChild(FileItem(documentInfo))
                        recoveredCount++
                        Log.d("UpdateDocItem", "onModified Entired Recover: $key")
                    }
                }
                // The list is saved again with the recovered items in the new folder.
                DocumentManager.saveDocumentList(false)
            }
        }

        val message = String.format(
            activity.resources.getText(R.string.setting_lab_msg_recovered_document_fmt).toString(),
            recoveredCount
        )
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        // With nothing recovered, the toast showing 0 is the only feedback.
        if (recoveredCount == 0) {
            return
        }
        activity.refreshDocuments(false)
        val currentFragment = activity.currentFragment as? DocumentsFragment
        currentFragment?.onFabStateRefreshed()
    }

    override fun onDismiss() {
    }
}
