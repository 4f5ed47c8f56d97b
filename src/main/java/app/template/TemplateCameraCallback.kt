/*
 * Handles images picked through the file import flow for custom templates. saveState supplies the
 * picker's size limits and save folder. onFilesSelected re-encodes the first picked image as a
 * full-quality JPEG in the user cache Templates folder, deletes the picked file, then opens the
 * create-template layout on the new file and logs an analytics event. Errors only remove partial
 * files, and a failed decode or save also shows a toast.
 */
package app.template

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Toast
import analytics.AnalyticsTracker
import app.control.ViewMetrics
import app.drawing.model.StoragePaths
import geometry.FileStorage
import app.fileimport.FileImportCallback
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.template.TemplateCustomLayout
import java.io.File

class TemplateCameraCallback(private val templateCustomLayout: TemplateCustomLayout) : FileImportCallback {

    override fun onNameEntered(err: String) {
        Toast.makeText(templateCustomLayout.context, err, Toast.LENGTH_SHORT).show()
    }

    override fun onCancel() {
    }

    override fun saveState(): Bundle {
        // Limits are a quarter of the screen, e.g. a 1600 by 2560 screen gives 400 by 640.
        val maxWidth = (ViewMetrics.screenSize.width / 4.0f).toInt()
        val maxHeight = (ViewMetrics.screenSize.height / 4.0f).toInt()
        // Falls back to the user cache when there is no external cache path.
        val saveDirectory = StoragePaths.externalCachePath ?: StoragePaths.userCachePath
        val contentPath = String.format("%s/%s", saveDirectory, "camera")
        val bundle = Bundle()
        bundle.putInt("extra.max_width", maxWidth)
        bundle.putInt("extra.max_height", maxHeight)
        bundle.putLong("extra.image_max_size", 2097152L)
        bundle.putString("extra.save_directory", contentPath)
        return bundle
    }

    override fun onDone() {
    }

    override fun onFilesSelected(files: List<File>) {
        // The name has no extension even though a JPEG is written to it.
        val fileName = FileStorage.helper.getUpperCaseToken() + "_t"
        val templatesPath = String.format("%s/%s", StoragePaths.userCachePath, "Templates")
        val filePath = String.format("%s/%s", templatesPath, fileName)
        try {
            val path = files[0].path
            val directory = File(filePath.substringBeforeLast("/"))
            var saved = false
            try {
                if (!directory.exists()) {
                    directory.mkdirs()
                }
                // The !! turns an undecodable file into an exception, so the catch below removes
                // any partial output and shows a toast.
                val bitmapDecodeFile = BitmapFactory.decodeFile(path)!!
                FileStorage.helper.saveBitmap(bitmapDecodeFile, filePath, Bitmap.CompressFormat.JPEG, 100)
                saved = true
            } catch (e: Exception) {
                e.printStackTrace()
                val savedFile = File(filePath)
                if (savedFile.exists()) {
                    savedFile.delete()
                }
                Toast.makeText(templateCustomLayout.context, R.string.err_failed_to_create_camera_image_file, Toast.LENGTH_SHORT).show()
            }
            // The picked camera file is removed whether or not the copy succeeded.
            val pickedFile = File(files[0].path)
            if (pickedFile.exists()) {
                pickedFile.delete()
            }
            // The create layout opens only after a successful save; the analytics call has its own
            // catch, so a logging failure is only printed.
            if (saved) {
                TemplateCustomLayout.showCreateCustomLayout(templateCustomLayout, filePath)
                try {
                    val bundle = Bundle()
                    bundle.putString("stringValue", "func_AddCustomImage")
                    bundle.putBoolean("boolValue", true)
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getFirebaseAnalytics().logEvent("belvirix_func_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            val pickedFile = File(files[0].path)
            if (pickedFile.exists()) {
                pickedFile.delete()
            }
            val savedFile = File(filePath)
            if (savedFile.exists()) {
                savedFile.delete()
            }
        }
    }
}
