package app.mainui

import android.net.Uri
import android.os.Bundle
import app.document.core.DocumentManager
import app.fileimport.FileImportCallback
import app.fileimport.GalleryPicker
import com.belvirix.flexcilnote.MainActivity
import java.io.File

/**
 * Main screen steps posted to run after the current frame: kind 1 sends the user back to sign-in,
 * kind 4 makes documents from several gallery images, kind 5 from one image.
 */
class MainTask(
    private val activity: MainActivity,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> activity.launchEduWizard()
            4 -> pickImages(true)
            5 -> pickImages(false)
        }
    }

    /**
     * The picker is kept as the activity's result handler, which forwards the gallery result
     * (request 3825) and the permission answer to it.
     */
    private fun pickImages(allowMultiple: Boolean) {
        val picker = GalleryPicker(activity, ImageImportCallback(activity))
        activity.activityResultHandler = picker
        picker.requestPermissions(allowMultiple)
    }

    /** Turns each picked image into a one-page PDF in the cache and imports those in turn. */
    private class ImageImportCallback(private val activity: MainActivity) : FileImportCallback {
        override fun onFilesSelected(files: List<File>) {
            val outDir = File(activity.cacheDir, "imagebook").apply { mkdirs() }
            val uris = ArrayList<Uri?>()
            for ((i, image) in files.withIndex()) {
                val dir = File(outDir, i.toString()).apply { mkdirs() }
                val pdf = File(dir, image.nameWithoutExtension + ".pdf")
                pdf.delete()
                DocumentManager.convertImageToPdf(image.path, dir.path, pdf.path)
                // An image that cannot be decoded leaves no PDF behind and is skipped.
                if (pdf.exists()) uris.add(Uri.fromFile(pdf))
            }
            MainActivity.processUriListSequentially(0, activity, null, uris)
        }

        // A cancelled pick leaves the library as it is.
        override fun onCancel() = Unit

        override fun onDone() = Unit

        override fun onNameEntered(name: String) = Unit

        override fun saveState(): Bundle? = null
    }
}
