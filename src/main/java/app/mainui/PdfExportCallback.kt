package app.mainui

import android.widget.Toast
import app.annotation.DocumentStore
import app.callbacks2.ProcessingResultListener
import app.document.core.DocumentManager
import app.fileitem.FileItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.SinglePdfExportCallback
import app.drawing.model.DocumentRegistry

class PdfExportCallback(
    private val callback: ProcessingResultListener?,
    private val activity: MainActivity,
    private val pdfPaths: List<String>
) : ProcessingResultListener {

    override fun onStart() {
        this.callback?.onStart()
    }

    override fun onComplete() {
        // Export is refused as soon as one document's copyright entry has the flag set
        val exportBlocked = pdfPaths.any { path ->
            DocumentManager.findFileItem(path, true)?.document?.let { doc ->
                DocumentRegistry.getPolicy(doc.copyright)?.restricted == true
            } ?: false
        }

        var success = false
        // An empty path list or a blocked document skips the export entirely, leaving success
        // false so the wrapped listener gets onDismiss. A path with no FileItem, document or
        // policy never blocks.
        if (pdfPaths.isNotEmpty() && !exportBlocked) {

            val fileList: List<FileItem>
            // A single path is exported directly with a cancellable progress dialog. If exportPdf
            // reports failure, the dialog is hidden here; the hide is posted, so it runs after the
            // dialog has been shown.
            if (pdfPaths.size == 1) {
                val cancelClickHandler = PdfCancelClickListener()
                val pdfPath = pdfPaths.firstOrNull()
                if (pdfPath != null) {
                    geometry.FileStorage.BitmapDecoder.createDocumentsDir()
                    MainActivity.showProgressMessage(activity, R.string.progressing_msg_create_pdfdoc, R.string.export)

                    val store = DocumentStore()
                    success = activity.loadDocumentPages(pdfPath, store,
                        SinglePdfExportCallback(this.activity,
                            cancelClickHandler, store))
                    if (!success){
                        this.activity.window.decorView.post { this.activity.hideProgress() }
                    }
                }
            } else {
                var totalSize: Long = 0
                // Paths with no FileItem are dropped from fileList. Only items where isDocument()
                // is true add to the estimate, which is getPathHash() divided by 1024, times 2;
                // for example, 10240 gives 20.
                fileList = pdfPaths.mapNotNull {
                    val file = DocumentManager.findFileItem(it, true)
                    file?.let {
                        if (it.isDocument()){
                            val estimateSize = (((it.getPathHash() / 1024) * 2.0f).toLong())
                            totalSize += estimateSize
                        }
                    }
                    file
                }

                // Free space is measured in KB. If the external files directory is null it counts
                // as 0, so any nonzero estimate shows the not-enough-storage toast and ends in
                // onDismiss.
                val availableSize = (activity.getExternalFilesDir(null)?.usableSpace ?: 0L) / 1024L
                if (totalSize > availableSize) {
                    Toast.makeText(
                        activity,
                        R.string.msg_not_enough_stroage,
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    MainActivity.showProgressMessage(activity, R.string.progressing_msg_create_pdfdoc, R.string.export)
                    // The multi-path export runs later on the UI thread from this post. success
                    // becomes true once the runnable is queued, not when the export finishes.
                    activity.window.decorView.post(
                        androidx.fragment.app.ViewPostRunnable(
                            activity,
                            7,
                            pdfPaths
                        ))

                    success = true
                }
            }
        }
        if (success) {
            this.callback?.onComplete()
        } else {
            this.callback?.onDismiss()
        }
    }

    override fun onDismiss() {
        this.callback?.onDismiss()
    }
}
