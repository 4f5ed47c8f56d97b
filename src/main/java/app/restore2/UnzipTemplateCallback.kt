/*
 * Receives unzip events for a template archive and imports its contents once extraction ends. On
 * completion it ensures the template and planner folders exist, collects files and categories from
 * the extracted tree, saves the categories, and processes the files with a
 * FileCleanupImportCallback over the extracted folder. The zip is deleted on both the error and
 * completion paths.
 */
package app.restore2

import android.util.Log
import app.drawing.model.StoragePaths
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.TemplateCategory
import com.belvirix.flexcilnote.ui.publicdata.TemplateDataController
import geometry.StreamSink
import java.io.File

internal class UnzipTemplateCallback(
    private val importer: PremiumFileImporter,
    private val onProgress: (String) -> Unit,
    private val zipPath: String,
    private val onError: (String) -> Unit,
    private val categoryName: String,
    private val extractDir: String,
    private val callback: PremiumFileImporter.ImportCallback?
) : StreamSink {

    /**
     * Error path: deletes the zip, then passes the unzip error message to onError unchanged.
     */
    override fun writeText(errorMessage: String) {
        Log.d("KITTY", "unzip onError()")
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
        onError.invoke(errorMessage)
    }

    override fun finish() {
        Log.d("KITTY", "unzip onCompleted()")
        onProgress.invoke(
            importer.context.getString(R.string.progressing_msg_unzip_premium_template) + " 100%"
        )
        // mkdirs also creates any missing parent folders; an existing folder is left as it is.
        val templateDir = File(StoragePaths.getTemplatePath())
        if (!templateDir.exists()) {
            templateDir.mkdirs()
        }

        val plannerDir = File(StoragePaths.getPlannerPath())
        if (!plannerDir.exists()) {
            plannerDir.mkdirs()
        }

        val belvirixFiles = ArrayList<String>()
        val categoryList = ArrayList<TemplateCategory>()
        val extractDir = File(extractDir)
        // Fills belvirixFiles and categoryList from the extracted tree, tagging entries with
        // categoryName.
        importer.collectTemplateFiles(extractDir, belvirixFiles, categoryList, categoryName)
        // The categories are saved before processing, since FileCleanupImportCallback deletes
        // extractDir in both show and hideProgress.
        TemplateDataController.saveTemplateList(categoryList)

        importer.processBelvirixFiles(
            belvirixFiles.toList(),
            FileCleanupImportCallback(callback, extractDir)
        )

        // The zip is removed only after processBelvirixFiles returns.
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    override fun onProgress(p: Int) {
        Log.d("KITTY", "unzip progress : $p")
        onProgress.invoke(importer.context.getString(R.string.progressing_msg_unzip_premium_template) + " " + p + "%")
    }
}
