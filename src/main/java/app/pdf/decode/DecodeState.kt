/*
 * Holds the shared progress of one decode run and applies its result on the main thread.
 * DecodeRunTask fills documents, isLoading and currentUID while it works. onPostExecute then hands
 * the opened keys to the view, releases the documents, or reports the error to the view and its
 * listener.
 */
package app.pdf.decode

import android.util.ArrayMap
import android.util.Log
import app.pdf.document.PdfDocumentHolder
import app.pdf.session.FileHelper
import pdfview.PdfView
import com.belvirix.androidpdfium.PdfError
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo
import java.lang.ref.WeakReference

class DecodeState(val document: DocumentInfo, pdfView: PdfView) {
    /**
     * Weak, so a decode in progress does not keep the view alive; a cleared reference changes
     * which branch onPostExecute takes.
     */
    val pdfView = WeakReference(pdfView)
    var cancelled = false
    var isLoading = false
    /**
     * Opened documents keyed by attachment key or directory file name; onPostExecute empties the
     * map whenever it releases them or hands them off.
     */
    val documents = ArrayMap<String, PdfDocumentHolder>()
    var currentUID: String? = null

    companion object {
        /**
         * Runs on the main thread. It is skipped while FileHelper is quitting; when the view
         * has been collected, only the documents of a cancelled decode are released.
         */
        fun onPostExecute(state: DecodeState, throwable: Throwable?) {
            if (FileHelper.quitting) {
                Log.w("Quit", "onPostExecute - PDFSyncObject will Quit")
            } else {
                val view = state.pdfView.get()
                if (view == null && throwable == null && state.cancelled) {
                    for (item in state.documents) {
                        item.value.release()
                    }
                    state.documents.clear()
                }
                if (view != null) {
                    if (throwable != null) {
                        Log.w("PDFView", "load pdf error", throwable)
                        view.loadState = PdfView.PageState.ERROR
                        view.updateLoadState()
                        view.invalidate()
                        // An errorCode value of 4 goes to onDecodeError with the session's file
                        // key and the currentUID of the view's decodeState. Any other error goes
                        // to onLoadFailed, or only to the log when no listener is set.
                        if (throwable is PdfError && throwable.errorCode.value == 4) {
                            val selectedUID: String? = view.decodeState?.currentUID
                            view.listener?.onDecodeError(view.session?.getFileKey(), selectedUID)
                        } else {
                            val listener = view.listener
                            if (listener != null) {
                                listener.onLoadFailed()
                            } else {
                                Log.e("PDFView", "load pdf error", throwable)
                            }
                        }
                    } else {
                        Log.d("##T Pdfium Decoding", "postExecute out")
                        // A cancelled run releases every opened document instead of showing it.
                        if (state.cancelled) {
                            for (item in state.documents) {
                                item.value.release()
                            }
                            state.documents.clear()
                            Log.d("##T Pdfium Decoding", "postExecute cancled")
                        } else {
                            // Only the keys reach the view through loadKeys; the map is then
                            // cleared without releasing the holders here.
                            val keys: ArrayList<String> = arrayListOf()
                            for (item in state.documents) {
                                keys.add(item.key)
                            }
                            view.loadKeys(keys)
                            state.documents.clear()
                        }
                    }
                }
            }
        }
    }
}
