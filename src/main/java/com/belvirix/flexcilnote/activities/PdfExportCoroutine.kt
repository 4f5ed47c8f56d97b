package com.belvirix.flexcilnote.activities

import app.control.RemoteFetcher

import kotlinx.coroutines.CoroutineScope

// Copies the exported PDF into shared storage and reports the result to the activity
fun runPdfExportProcess(
    activity: WritingViewActivity,
    filePath: String,
    fileName: String
): suspend CoroutineScope.() -> Unit = {
    val remoteFetcher = RemoteFetcher(activity)
    val mimeType = "application/pdf"
    val listener = PdfExportListener(activity)

    remoteFetcher.copyToMediaStore(filePath, fileName, mimeType, listener)
}
