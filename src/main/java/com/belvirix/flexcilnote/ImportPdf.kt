/*
 * Copies a PDF from a Uri to a local path, then registers that path with DocumentManager as an
 * attachment named after the file, with ImportListener following progress. If the copy yields no
 * path, nothing else happens; an IllegalStateException shows a short failure toast.
 */
package com.belvirix.flexcilnote

import android.net.Uri
import android.widget.Toast
import app.compat.UriFileUtils
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun MainActivity.importPdf(uri: Uri) {
    try {
        val destPath = UriFileUtils.copyPdfFromUri(this, uri, ProgressCallback(this))
        if (destPath != null) {
            // Drops the directory and the last extension, so .../Docs/Report.v2.pdf gives
            // Report.v2.
            val title = destPath.substringAfterLast("/").substringBeforeLast(".")
            // Posted to the main thread because this function may run off it; the launch is not
            // awaited before addAttachment starts.
            CoroutineScope(Dispatchers.Main).launch {
                this@importPdf.showProgress(null, null)
            }
            DocumentManager.addAttachment(destPath, "", title, null, null, ImportListener(this))
        }
    } catch (e: IllegalStateException) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@importPdf, R.string.err_failed_pick_pdffiles, Toast.LENGTH_SHORT).show()
        }
    }
}
