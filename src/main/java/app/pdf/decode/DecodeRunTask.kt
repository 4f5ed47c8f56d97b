/*
 * Opens every PDF in the document's attachment directory and hands the result to the main thread.
 * run checks that the view still exists, calls decodeAll, and then posts either success or the
 * first error through OnFinish or OnError, which both end in DecodeState.onPostExecute. decodeAll
 * first opens the attachments the document lists, with their passwords, then any other files left
 * in the directory, with no password. Each opened file is registered with FileHelper and stored in
 * state.documents under its key, while isLoading and currentUID track the file in progress.
 */
package app.pdf.decode

import android.util.Log
import app.pdf.document.PdfDocumentHolder
import app.pdf.session.FileHelper
import com.belvirix.androidpdfium.PdfDocument
import com.belvirix.androidpdfium.PdfError
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DecodeRunTask(private val state: DecodeState) {

    fun run() {
        // The view is held weakly; once it has been collected, nothing is opened and a
        // NullPointerException is reported as the error instead.
        val error: Throwable? = if (state.pdfView.get() != null) {
            decodeAll()
        } else {
            NullPointerException("pdfView == null")
        }
        if (error == null) {
            OnFinish(state).invoke()
        } else {
            OnError(state).invoke(error)
        }
    }

    /**
     * Returns null when every existing file opened, or the first Throwable that stopped the loop;
     * files opened before a failure stay in state.documents and stay registered with FileHelper.
     */
    private fun decodeAll(): Throwable? {
        val fileExt = state.document.getAttachmentPdfDir()
        // File.list() gives null when the path is not a readable directory, so dirs then starts
        // empty and only the listed attachments are tried.
        val files = File(fileExt).list()
        val dirs = files?.toList()?.let { ArrayList(it) } ?: ArrayList()

        // attachments listed in the document, opened with their passwords
        for (item in state.document.getDecryptedAttachments()) {
            state.isLoading = true
            val filePath = "${state.document.getAttachmentPdfDir()}/${item.key}"
            state.currentUID = item.key
            val file = File(filePath)
            if (file.exists()) {
                // A null password is passed on as an empty string.
                val password = item.value ?: ""
                if (FileHelper.isLoaded(filePath)) {
                    Log.w("##T Pdfium", "Warning Pdffile load duplicated")
                }
                try {
                    // beginLoad and endLoad bracket the native open under loadLock; each catch
                    // below calls endLoad again because an exception skips the endLoad inside this
                    // block.
                    synchronized(FileHelper.loadLock) {
                        FileHelper.beginLoad(filePath)
                        Log.d("##T Pdfium", String.format("doInBackground!!! attached file name in -  %s", filePath))
                        val file2 = PdfDocument(filePath, password, true)
                        Log.d("##T Pdfium", String.format("doInBackground!!! attached file name out, %s,", filePath))
                        FileHelper.endLoad(filePath)
                        val holder = PdfDocumentHolder(file2, filePath)
                        FileHelper.register(item.key, holder)
                        state.documents[item.key] = holder
                    }
                } catch (e: PdfError) {
                    FileHelper.endLoad(filePath)
                    e.printStackTrace()
                    state.isLoading = false
                    // A PdfError on a zero-length file is swallowed and the loop moves on to the
                    // next attachment; for a file of any other size it ends the whole decode.
                    if (file.length() > 0) {
                        return e
                    }
                } catch (e: Throwable) {
                    FileHelper.endLoad(filePath)
                    e.printStackTrace()
                    state.isLoading = false
                    return e
                }
            }
            // Removing the key keeps the second loop from opening the same file again without its
            // password; this also runs when the file is missing or was empty.
            dirs.remove(item.key)
            state.isLoading = false
        }

        // remaining files of the attachment directory, opened without a password
        if (dirs.isNotEmpty()) {
            for (item in dirs) {
                state.isLoading = true
                val filePath = "${state.document.getAttachmentPdfDir()}/${item}"
                state.currentUID = item
                if (File(filePath).exists()) {
                    if (FileHelper.isLoaded(filePath)) {
                        Log.w("##T Pdfium", "Warning Pdffile load duplicated")
                    }
                    try {
                        synchronized(FileHelper.loadLock) {
                            FileHelper.beginLoad(filePath)
                            Log.d("##T Pdfium", String.format("doInBackground!!! dir file name in -  %s", filePath))
                            val file2 = PdfDocument(filePath, "", true)
                            Log.d("##T Pdfium", String.format("doInBackground!!! dir file name out, %s,", filePath))
                            FileHelper.endLoad(filePath)
                            val holder = PdfDocumentHolder(file2, filePath)
                            FileHelper.register(item, holder)
                            state.documents[item] = holder
                        }
                    } catch (e: PdfError) {
                        FileHelper.endLoad(filePath)
                        e.printStackTrace()
                        state.isLoading = false
                        return e
                    } catch (e: Throwable) {
                        FileHelper.endLoad(filePath)
                        e.printStackTrace()
                        state.isLoading = false
                        return e
                    }
                }
                state.isLoading = false
            }
        }
        // Cleared only on success; after an early return, currentUID still holds the key of the
        // file that failed.
        state.currentUID = null
        return null
    }


    /**
     * Each invoke launches a new coroutine on Dispatchers.Main, so onPostExecute runs on the main
     * thread rather than on the caller's thread.
     */
    class OnFinish(private val state: DecodeState) {
        operator fun invoke() {
            CoroutineScope(Dispatchers.Main).launch {
                DecodeState.onPostExecute(state, null)
            }
        }
    }

    class OnError(private val state: DecodeState) {
        operator fun invoke(error: Throwable) {
            CoroutineScope(Dispatchers.Main).launch {
                DecodeState.onPostExecute(state, error)
            }
        }
    }

}
