package com.belvirix.flexcilnote

import app.callbacks2.ProcessingResultListener
import app.mainui.MainActivityTaskRunnable

/** Ends an import of several files: the progress overlay closes and the library shows the new documents. */
class ProcessingController(private val activity: MainActivity) : ProcessingResultListener {
    override fun onStart() = Unit

    override fun onComplete() {
        activity.hideProcessingProgress()
        activity.runOnUiThread(MainActivityTaskRunnable(activity, 2))
    }

    override fun onDismiss() = activity.hideProcessingProgress()
}
