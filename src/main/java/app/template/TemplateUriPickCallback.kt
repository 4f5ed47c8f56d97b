/*
 * Imports a PDF chosen by URI as a custom template. onUriPicked copies the content to a local
 * file, picks a new upper-case UUID name under the user cache Templates folder, imports with an
 * empty password, then logs an analytics event. Of the other callbacks only onImportError acts, by
 * showing a toast.
 */
package app.template

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import analytics.AnalyticsTracker
import app.compat.UriFileUtils
import app.drawing.model.StoragePaths
import app.pdfpicker.FileImportListener
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import java.util.Locale
import java.util.UUID

class TemplateUriPickCallback(private val templateCustomLayout: TemplateCustomLayout) : FileImportListener {

    override fun onFilesSelected(uriList: ArrayList<*>) {
    }

    override fun onImportCancelled() {
    }

    override fun onImportError(err: String) {
        Toast.makeText(templateCustomLayout.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onUriPicked(uri: Uri) {
        val context = templateCustomLayout.context
        val tempImagePickedPath = UriFileUtils.copyPdfFromUri(context, uri, null)
        // A random name gives each import a new file under the Templates folder.
        val fileName = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        val templatesPath = String.format("%s/%s", StoragePaths.userCachePath, "Templates")
        val filePath = String.format("%s/%s", templatesPath, fileName)
        // The PDF library writes the copy only into a folder that exists.
        java.io.File(templatesPath).mkdirs()
        TemplateCustomLayout.importPdfTemplate(templateCustomLayout, tempImagePickedPath, filePath, "")
        // A failure to log is printed and does not affect the import.
        try {
            val bundle = Bundle()
            bundle.putString("stringValue", "func_AddCustomTemplate")
            bundle.putBoolean("boolValue", false)
            bundle.putString("osValue", "android")
            AnalyticsTracker.getFirebaseAnalytics().logEvent("belvirix_func_event", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
