/*
 * Coordinates pdfium access across threads by tracking busy document keys and file paths, owning
 * opened attachment PDFs by key, and holding the shared search and cancel state. Callers bracket
 * work with acquire/release pairs, which poll a list until their entry is free. loadAttachments
 * opens a session's attachments under the operationsInProgress monitor and registers each holder.
 * cancelAll clears the busy marks, waits briefly for pendingCount to reach zero, then closes all
 * holders. The aliases below expose the same state under other names.
 */
package app.pdf.session

import android.util.ArrayMap
import android.util.Log
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfError
import com.belvirix.androidpdfium.PdfTextSearch
import java.io.File
import app.pdf.document.PdfDocumentHolder

object FileHelper {
    /**
     * cancelAll waits for this to reach zero and then resets it; nothing in this object raises it.
     */
    var pendingCount: Int = 0
    /**
     * Holds document keys under an operation. The list object is also the monitor that
     * loadAttachments locks, and loadLock, lock and docKeysInProgress all return it.
     */
    val operationsInProgress = java.util.ArrayList<String>()
    /**
     * Holds paths being opened. A path left here makes later acquireFilePath calls for it poll
     * until they time out.
     */
    val filesInProgress = ArrayList<String>()

    /**
     * This one search object is shared: SearchTask cancels through it, and activeSearch and
     * currentSearch both read and write it.
     */
    var textSearch: PdfTextSearch? = null
    var cancelled = false
    var closing = false
    val attachments = ArrayMap<String, PdfDocumentHolder>()
    /**
     * Polls every 100 ms. After 41 polls (about 4 s) with pendingCount still above zero, it
     * returns with every holder still open and registered.
     */
    fun cancelAll() {
        operationsInProgress.clear()
        filesInProgress.clear()
        var totalTime = 0
        while (pendingCount > 0) {
            String.format("Wait in , %d", pendingCount).let { Log.w("PDfium", it) }
            Thread.sleep(100)
            totalTime += 1
            if (totalTime > 40) {
                return
            }
            String.format("Wait out, %d", pendingCount).let { Log.w("PDfium", it) }
        }
        for (itemEntry in attachments.entries) {
            itemEntry.value.close()
        }
        attachments.clear()
        pendingCount = 0
    }

    fun releaseFilePath(filePath: String) {
        filesInProgress.remove(filePath)
    }

    fun releaseDocKey(docKey: String) {
        operationsInProgress.remove(docKey)
    }

    fun getAttachment(attachmentKey: String): PdfDocumentHolder? {
        if (attachments.containsKey(attachmentKey)) {
            attachments.get(attachmentKey)?.let {
                return it
            }

        }
        return null
    }

    fun hasAttachment(attachmentKey: String): Boolean {
        return attachments.containsKey(attachmentKey)
    }

    fun isDocKeyBusy(docKey: String): Boolean {
        if (operationsInProgress.contains(docKey)) {
            return true
        }
        return false
    }

    /**
     * Opens attachments in two passes. The first covers each entry of the decrypted map, using its
     * value as the password ("" for null). The second covers the folder names left over, with an
     * empty password. For example, folder a.pdf, b.pdf and map {a.pdf: pw} open a.pdf with pw,
     * then b.pdf with "". Any error releases the path and returns, leaving later files unopened.
     */
    fun loadAttachments(docItem: PdfDocumentSession) {
        val docs = docItem.document ?: return
        val fileList = File(docs.getAttachmentPdfDir()).list()?.let { fileList ->
            fileList.toMutableList()
        } ?: ArrayList()

        for ((key, value) in docs.getDecryptedAttachments()) {
            val filePath = String.format("%s/%s", docs.getAttachmentPdfDir(), key)
            val file = File(filePath)
            if (file.exists() && file.isFile) {
                if (hasAttachment(key)) {
                    Log.w("##T Pdfium", "Warning Pdffile load duplicated")
                    continue
                }
                try {
                    // Synchronising on the list object serialises these opens with any code that
                    // locks the same object through loadLock or lock.
                    synchronized(operationsInProgress) {
                        acquireFilePath(filePath)
                        String.format(
                            "loadPdifiumFileItem!!!  file name in -  %s",
                            filePath
                        ).let { Log.d("##T Pdfium", it) }
                        val document = PdfDocument(filePath, value ?: "", true)
                        String.format(
                            "loadPdifiumFileItem!!!  file name out, %s,",
                            filePath
                        ).let { Log.d("##T Pdfium", it) }
                        releaseFilePath(filePath)
                        val documentHolder = PdfDocumentHolder(document, filePath)
                        putAttachment(key, documentHolder)
                    }
                } catch (ex: PdfError) {
                    String.format(
                        "loadPdifiumFileItem!!! - pdferror - file name out, %s,",
                        filePath
                    ).let { Log.d("##T Pdfium", it) }
                    releaseFilePath(filePath)
                    val code = ex.errorCode
                    code.value
                    return
                } catch (throwable: Throwable) {
                    String.format(
                        "loadPdifiumFileItem!!! - error - file name out, %s,",
                        filePath
                    ).let { Log.d("##T Pdfium", it) }
                    releaseFilePath(filePath)
                    return
                }
            }
            // Map keys are removed from the folder list even when their file is missing, so the
            // second pass never tries them without a password. A key skipped as a duplicate stays
            // in the list, but hasAttachment skips it again there.
            fileList.remove(key)
        }

        // remaining files have no stored password and are opened without one
        if (fileList.any()) {
            for (fileName in fileList) {
                val filePath = String.format("%s/%s", docs.getAttachmentPdfDir(), fileName)
                if (!File(filePath).exists()) {
                    continue
                }

                if (hasAttachment(fileName)) {
                    Log.w("##T Pdfium", "Warning Pdffile load duplicated")
                    continue
                }

                try {
                    synchronized(operationsInProgress) {
                        acquireFilePath(filePath)
                        val fname = String.format(
                            "loadPdifiumFileItem!!!  file name in -  %s",
                            filePath
                        )
                        Log.d("##T Pdfium", fname)
                        val document = PdfDocument(filePath, "", true)
                        val str =
                            String.format("loadPdifiumFileItem!!!  file name out, %s,", filePath)
                        Log.d("##T Pdfium", str)
                        releaseFilePath(filePath)
                        val documentHolder = PdfDocumentHolder(document, filePath)
                        putAttachment(fileName, documentHolder)
                    }
                } catch (ex: PdfError) {
                    val fname = String.format(
                        "loadPdifiumFileItem!!! - pdferror - file name out, %s,",
                        filePath
                    )
                    Log.d("##T Pdfium", fname)
                    releaseFilePath(filePath)
                    val code = ex.errorCode
                    code.value
                    return
                } catch (throwable: Throwable) {
                    val fname = String.format(
                        "loadPdifiumFileItem!!! - error - file name out, %s,",
                        filePath
                    )
                    Log.d("##T Pdfium", fname)
                    releaseFilePath(filePath)
                    return
                }
            }
        }
    }

    /**
     * The first registration wins; a later holder for the same key is ignored and is not closed
     * here.
     */
    fun putAttachment(attachmentKey: String, item: PdfDocumentHolder) {
        if (hasAttachment(attachmentKey)) {
            return
        }

        attachments.put(attachmentKey, item)
    }

    /**
     * With isClosing true, the holder is dropped from the map without being closed.
     */
    fun removeAttachment(attachmentKey: String, isClosing: Boolean) {
        if (hasAttachment(attachmentKey)) {
            val item = attachments.get(attachmentKey)
            if (isClosing.not()) {
                item?.close()
            }
            attachments.remove(attachmentKey)
        }
    }

    /**
     * Polls every 50 ms. After 101 polls (about 5 s) it logs and returns without adding the path,
     * so the caller proceeds without the mark.
     */
    fun acquireFilePath(filePath: String) {
        var totalTime = 0
        while (filesInProgress.contains(filePath)) {
            Thread.sleep(50)
            totalTime += 1
            if (totalTime > 100) {
                Log.d("##T Pdfium", "waiting Timeout - startPdfLoading")
                return
            }
        }
        filesInProgress.add(filePath)
    }

    /**
     * Uses the same polling and timeout as acquireFilePath, over the document-key list.
     */
    fun acquireDocKey(docKey: String) {
        var totalTime = 0
        while (isDocKeyBusy(docKey)) {
            Thread.sleep(50)
            totalTime += 1
            if (totalTime > 100) {
                Log.d("##T Pdfium", "waiting Timeout - startPdfiumOperation")
                return
            }
        }
        operationsInProgress.add(docKey)
    }




    // The names the decode, render and search code use for the state above.
    val loadLock: Any get() = operationsInProgress
    /** The document keys a pdfium operation holds (acquireDocKey); also the lock for password checks. */
    val docKeysInProgress: ArrayList<String> get() = operationsInProgress
    var quitting: Boolean
        get() = closing
        set(value) { closing = value }
    val isCancelled: Boolean get() = cancelled
    /** A PDF file is being opened; page thumbnails are not rendered meanwhile. */
    val loading: Boolean get() = filesInProgress.isNotEmpty()
    /** Set while the editor's view is up; cleared when it is destroyed. */
    var isReady = false
    /** Set once the editor has released its caches and file thread on teardown. */
    var isReleased = false
    /** A page search is running; rendering waits for it. */
    var isSearching = false
    val textSearchActive: Boolean get() = isSearching
    /**
     * The JvmName avoids a clash with the setSearching setter that Kotlin already generates for
     * isSearching.
     */
    @set:JvmName("setSearchingFlag")
    var searching: Boolean
        get() = isSearching
        set(value) { isSearching = value }
    var activeSearch: PdfTextSearch?
        get() = textSearch
        set(value) { textSearch = value }
    var currentSearch: PdfTextSearch?
        get() = textSearch
        set(value) { textSearch = value }

    fun beginLoad(filePath: String) = acquireFilePath(filePath)
    fun endLoad(filePath: String) = releaseFilePath(filePath)
    /**
     * A linear scan comparing each registered holder's path.
     */
    fun isLoaded(filePath: String): Boolean = attachments.values.any { it.path == filePath }
    fun register(attachmentKey: String, holder: PdfDocumentHolder) = putAttachment(attachmentKey, holder)
    /**
     * A null key counts as not locked.
     */
    fun isDocLocked(docKey: String?): Boolean = docKey != null && isDocKeyBusy(docKey)

    // The names the search across documents uses for the same state.
    /** Opened PDFs are looked up by their attachment file name. */
    fun findFileItem(fileName: String): PdfDocumentHolder? = getAttachment(fileName)
    val lock: Any get() = operationsInProgress
    fun beginLoading(filePath: String) = acquireFilePath(filePath)
    fun endLoading(filePath: String) = releaseFilePath(filePath)
    /** A new search run starts uncancelled. */
    fun reset() {
        cancelled = false
    }
    /** Marks the document busy while the search reads its pages. */
    fun registerSearchDocument(docKey: String) = acquireDocKey(docKey)
    fun isSearchDocument(docKey: String): Boolean = isDocKeyBusy(docKey)
    fun unregisterSearchDocument(docKey: String) = releaseDocKey(docKey)
    /**
     * fileExists only reports whether the key is marked busy, and deleteFile only releases that
     * mark; neither touches the file system.
     */
    fun fileExists(docKey: String): Boolean = isSearchDocument(docKey)
    fun deleteFile(docKey: String) = unregisterSearchDocument(docKey)
}
