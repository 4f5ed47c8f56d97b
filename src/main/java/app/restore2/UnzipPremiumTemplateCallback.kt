/*
 * Receives unzip events for a premium sticker archive and drives the import once extraction ends.
 * On completion it makes sure the template and planner folders exist, lets the importer collect
 * purchased files from the extracted tree, and hands them to processBelvirixFiles with a
 * StickerFolderImportTask built from the same extract path. The zip is deleted after finishing or
 * failing.
 */
package app.restore2

import android.util.Log
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.edu.R
import geometry.StreamSink
import java.io.File

internal class UnzipPremiumTemplateCallback(
    private val importer: PremiumFileImporter,
    private val onProgress: (String) -> Unit,
    private val zipPath: String,
    private val onError: (String) -> Unit,
    private val categoryName: String,
    private val extractDir: String,
    private val premiumData: PremiumManager.PremiumExtractData,
    private val callback: PremiumFileImporter.ImportCallback?
) : StreamSink {

    /**
     * Error path: the zip is removed before the message is passed to onError.
     */
    override fun writeText(errorMessage: String) {
        Log.d("StickerPack", "unzip onError()")
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
        onError.invoke(errorMessage)
    }

    override fun finish() {
        Log.d("StickerPack", "unzip onCompleted()")
        // This local File shadows the extractDir string; the task below gets both, the string
        // through this.extractDir.
        val extractDir = File(extractDir)
        onProgress.invoke(
            importer.context.getString(R.string.progressing_msg_unzip_premium_template) + " 100%"
        )
        val templateDir = File(StoragePaths.getTemplatePath())
        if (!templateDir.exists()) {
            templateDir.mkdirs()
        }
        val plannerDir = File(StoragePaths.getPlannerPath())
        if (!plannerDir.exists()) {
            plannerDir.mkdirs()
        }

        val belvirixFiles = ArrayList<String>()
        val categoryFiles = ArrayList<com.belvirix.flexcilnote.ui.publicdata.TemplateCategory>()
        importer.collectPurchasedFiles(extractDir, belvirixFiles, categoryFiles)

        // toList passes a read-only snapshot of the collected paths.
        importer.processBelvirixFiles(
            belvirixFiles.toList(),
            StickerFolderImportTask(callback, this.extractDir, categoryName, premiumData, extractDir)
        )
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    /**
     * Progress uses the sticker unzip string, while finish reports 100% with the template string.
     */
    override fun onProgress(p: Int) {
        Log.d("StickerPack", "unzip progress : $p")
        onProgress.invoke(importer.context.getString(R.string.progressing_msg_unzip_premium_sticker) + " " + p + "%")
    }
}
