/*
 * Reports an export's outcome to MainActivity on the main thread: each callback hides progress,
 * then success posts SaveOrOpenRunnable and failure posts ToastRunnable, each given filePath.
 */
package com.belvirix.flexcilnote

import app.control.DownloadCallback
import app.mainui.SaveOrOpenRunnable
import app.mainui.ToastRunnable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExportResultListener(private val activity: MainActivity) : DownloadCallback {
    override fun onSuccess(filePath: String) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.hideProgress()
            // Posting defers the runnable to a later main-loop pass, after hideProgress has run.
            activity.window.decorView.post(SaveOrOpenRunnable(filePath, activity))
        }
    }

    override fun onFailure(filePath: String) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.hideProgress()
            activity.window.decorView.post(ToastRunnable(filePath, activity))
        }
    }
}
