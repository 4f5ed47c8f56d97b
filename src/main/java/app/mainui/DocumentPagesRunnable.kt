/*
 * Defers a call to activity.loadDocumentPages until run(). The constructor's arguments are passed
 * through unchanged except pageIndex, which is shifted by one.
 */
package app.mainui

import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.flexcilnote.MainActivity
import app.annotation.DocumentStore
import app.callbacks2.ViewStateController

class DocumentPagesRunnable(
    private val activity: MainActivity,
    private val documentKey: String,
    private val objectDir: String,
    private val document: PdfDocument,
    private val selectedPages: List<Int>,
    private val selectedPageKeys: List<String>,
    private val pageIndex: Int,
    private val flags: Int,
    private val replaceExisting: Boolean,
    private val options: DocumentStore?,
    private val callback: ViewStateController?
) : Runnable {
    override fun run() {
        // pageIndex is forwarded as pageIndex + 1, so an index of 0 arrives as 1.
        activity.loadDocumentPages(
            documentKey,
            objectDir,
            document,
            selectedPages,
            selectedPageKeys,
            pageIndex + 1,
            flags,
            replaceExisting,
            options,
            callback
        )
    }
}
