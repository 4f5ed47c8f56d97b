/*
 * Hands the outcome of a download back to the activity's decor view by posting a runnable, so the
 * follow-up runs on the view's UI thread queue.
 */
package com.belvirix.flexcilnote.activities

import app.control.DownloadCallback
import app.share.FileLinkRunnable
import app.share.FileSharedRunnable

class AudioSaveCallback(private val activity: WritingViewActivity) : DownloadCallback {

    /**
     * Success and failure both pass the same file path; they differ only in which runnable is
     * posted and in its leading argument.
     */
    override fun onSuccess(filePath: String) {
        activity.window.decorView.post(
            FileLinkRunnable(0, activity, filePath)
        )
    }

    override fun onFailure(filePath: String) {
        activity.window.decorView.post(
            FileSharedRunnable(1, activity, filePath)
        )
    }
}
