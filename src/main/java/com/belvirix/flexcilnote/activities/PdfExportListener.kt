/*
 * Receives the result of copying a PDF into shared storage and posts FileLinkRunnable on success
 * or FileSharedRunnable on failure to the activity's decor view, so each runs on the UI thread.
 */
package com.belvirix.flexcilnote.activities

import app.control.DownloadCallback
import app.share.FileLinkRunnable
import app.share.FileSharedRunnable

class PdfExportListener(
    private val activity: WritingViewActivity
) : DownloadCallback {

    override fun onSuccess(filePath: String) {
        val activity = this.activity
        activity.window.decorView.post(FileLinkRunnable(1, activity, filePath))
    }

    override fun onFailure(filePath: String) {
        val activity = this.activity
        activity.window.decorView.post(FileSharedRunnable(2, activity, filePath))
    }
}
