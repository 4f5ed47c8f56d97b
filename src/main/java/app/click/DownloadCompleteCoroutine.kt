package app.click

import android.util.Log
import app.draroria.DreamMakersClient
import app.draroria.ResultCallback
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.tonyodev.fetch2.Download
import kotlinx.coroutines.CoroutineScope

/**
 * Runs once a course's last file has downloaded: reports the download of that file to the
 * courses site, which counts it for the course. A failed report is only logged; the files are
 * already imported one by one as they finish.
 */
class DownloadCompleteCoroutine(
    private val layout: DMCCourseListLayout,
    private val download: Download
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val file = download.extras.getString("EXTRA_PDF_NAME", "")
        try {
            DreamMakersClient.uploadFile(layout.context, object : ResultCallback {
                override fun onSuccess(result: Any) {}

                override fun onFailure(message: String?) {
                    Log.w("DMC", "download count not updated: $message")
                }
            }, file)
        } catch (e: IllegalStateException) {
            // Signed out meanwhile: there is no token to report with.
            Log.w("DMC", "download count not updated: ${e.message}")
        }
    }
}
