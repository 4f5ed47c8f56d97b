/*
 * Calls DocumentManager.appendDocumentPages directly and uses its Boolean result, reporting to the
 * ScrollListener: each progress value goes to onScrolled, true goes to onComplete and false goes
 * to onDismiss.
 */
package app.document.core

import app.callbacks2.ScrollListener
import app.pdf.session.PdfDocumentSession
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

class SplitCopyAsyncTask(
    private val templateRef: PdfDocumentSession,
    private val pdfRef: PdfDocumentSession,
    private val basePath: String,
    private val templatePages: List<DocumentPage>,
    private val pdfPages: MutableList<DocumentPage>,
    private val pageNames: Map<String, String>,
    private val pageCount: Int,
    val keepOriginal: Boolean,
    private val entryNames: MutableList<String>,
    private val listener: ScrollListener?
) {

    /**
     * With a null listener the append still runs, but no progress or result is reported.
     */
    fun execute() {
        if (DocumentManager.appendDocumentPages(
                this.templateRef,
                this.pdfRef,
                this.basePath,
                this.templatePages,
                this.pdfPages,
                this.pageNames,
                this.pageCount,
                this.keepOriginal,
                this.entryNames,
                { progress: Int ->
                    if (listener != null) {
                        listener.onScrolled(progress)
                    }
                })
        ) {
            // Success is reported only once appendDocumentPages has returned, after every progress
            // call it made.
            if (listener != null) {
                listener.onComplete()
            }
        } else if (listener != null) {
            listener.onDismiss()
        }
    }
}
