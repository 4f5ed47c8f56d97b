package app.restore2

import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R
import java.io.File

/**
 * Relays planner creation progress and removes the source zip when it finishes or is cancelled.
 */
internal class PlannerImportListener(
    private val importer: PremiumFileImporter,
    private val onProgress: (String) -> Unit,
    private val onCancelled: () -> Unit,
    private val zipPath: String,
    private val onError: (String) -> Unit
) : DocumentManager.ProcessingListener {

    // The import manager reports an abort through onStart, the new document through onComplete,
    // and the end of a finished import through onEnd.
    override fun onComplete(documentName: String) {
        onProgress.invoke(importer.context.getString(R.string.progressing_msg_create_primium_planner))
    }

    override fun onProgress(current: Int, max: Int) {
        // max(1, max) avoids division by zero, and clamping keeps the value in 0..100; e.g. 3 of 8
        // gives "37.5".
        val progress = (current * 100.0f / Math.max(1, max))
            .coerceAtMost(100.0f)
            .coerceAtLeast(0.0f)
        val value = String.format("%.1f", progress)
        onProgress.invoke(importer.context.getString(R.string.progressing_msg_create_primium_planner) + " " + value + "%")
    }

    override fun onEnd() {
        // Completion calls the onCancelled lambda, which acts here as the success hook.
        onCancelled()
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    /**
     * A cancel is reported as an error, and the zip is still deleted.
     */
    override fun onStart() {
        onError.invoke("Cancel occurred while diary importing.")
        val zipFile = File(zipPath)
        if (zipFile.exists()) {
            zipFile.delete()
        }
    }

    override fun isCancelled(): Boolean {
        // Always false, so processing is never asked to stop by this listener.
        return false
    }
}
