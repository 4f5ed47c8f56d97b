package app.document.core

import app.callbacks2.ScrollListener
import app.pdf.session.PdfDocumentSession
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentPage

/**
 * execute runs on the calling thread; nothing here moves the work to another dispatcher.
 */
class SplitCopyAsyncTask(templateRef: PdfDocumentSession?, pdfRef: PdfDocumentSession?, private val basePath: String, templatePages: MutableList<DocumentPage?>?, pdfPages: MutableList<DocumentPage?>?, pageNames: MutableMap<String?, String?>?, pageCount: Int, keepOriginal: Boolean, entryNames: MutableList<String?>?, listener: ScrollListener?) {
    private val entryNames: MutableList<String?>?
    val keepOriginal: Boolean
    private val listener: ScrollListener?
    private val pageCount: Int
    private val pageNames: MutableMap<String?, String?>?
    private val pdfPages: MutableList<DocumentPage?>?
    private val pdfRef: PdfDocumentSession?
    private val templatePages: MutableList<DocumentPage?>?
    private val templateRef: PdfDocumentSession?

    init {
        this.templateRef = templateRef
        this.pdfRef = pdfRef
        this.templatePages = templatePages
        this.pdfPages = pdfPages
        this.pageNames = pageNames
        this.pageCount = pageCount
        this.keepOriginal = keepOriginal
        this.entryNames = entryNames
        this.listener = listener
    }

    /**
     * Blocks until appendDocumentPages returns. Progress goes to onScrolled, then onComplete on
     * success or onDismiss on failure. With a null listener the outcome is not reported anywhere.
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
            if (listener != null) {
                listener.onComplete()
            }
        } else if (listener != null) {
            listener.onDismiss()
        }
    }
}
