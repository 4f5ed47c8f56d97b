/*
 * Handles the result of the flex-file copy on the main thread. Both callbacks hide progress first,
 * then success posts activity.onFlexFileSaved(filePath) and failure posts a DispatchTask built
 * from filePath and activity.
 */
package com.belvirix.flexcilnote

import app.control.DownloadCallback
import app.dispatch2.DispatchTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImportResultListener(private val activity: MainActivity) : DownloadCallback {
    override fun onSuccess(filePath: String) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.hideProgress()
            activity.window.decorView.post { activity.onFlexFileSaved(filePath) }
        }
    }

    override fun onFailure(filePath: String) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.hideProgress()
            activity.window.decorView.post(DispatchTask(filePath, 5, activity))
        }
    }
}
