/*
 * Relays DocumentManager processing events to MainActivity and moves each UI update onto the main
 * thread. onEnd instead posts MainActivityTaskRunnable to the decor view with a 200 ms delay.
 */
package com.belvirix.flexcilnote

import app.document.core.DocumentManager
import app.mainui.MainActivityTaskRunnable
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImportListener(private val activity: MainActivity) : DocumentManager.ProcessingListener {
    override fun onStart() {
        CoroutineScope(Dispatchers.Main).launch {
            activity.showProcessingProgress(true)
        }
    }

    override fun onProgress(current: Int, total: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            // Computed in doubles and then truncated, so 3 of 8 gives 37.5, which becomes 37.
            val percent = (100 * current.toDouble() / total.toDouble()).toInt()
            activity.setProgress(percent)
        }
    }

    /**
     * Constant false, so this listener never asks for processing to stop.
     */
    override fun isCancelled(): Boolean = false

    override fun onComplete(taskName: String) {
        CoroutineScope(Dispatchers.Main).launch {
            activity.showMessage(R.string.progressing_msg_adddocument)
        }
    }

    override fun onEnd() {
        activity.window.decorView.postDelayed(MainActivityTaskRunnable(activity, 2), 200)
    }
}
