/*
 * Relays document processing events to the activity's processing view, posting each UI update on
 * the main dispatcher so that views are touched on the main thread. Progress becomes a percentage
 * message, the end of processing re-enables the processing view and shows the layout, completion
 * sets the add-document message, and cancellation is read from the shared cancel click flag.
 */
package com.belvirix.flexcilnote

import app.callbacks2.ProcessingLayoutController
import app.control.DrawingResources
import app.document.core.DocumentManager
import com.belvirix.flexcilnote.edu.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PdfImportListener(
    private val processingLayout: ProcessingLayoutController?,
    private val activity: MainActivity,
    private val cancelClickListener: CancelClickListener
) :
    DocumentManager.ProcessingListener {

    override fun onStart() {
        processingLayout?.hideProgress()
    }
    override fun onProgress(count: Int, total: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            // An empty job counts as finished
            val percent: Float =
                if (total != 0) (count.toFloat() * 100) / total.toFloat() else 100f
            activity.setProcessingMessage(DrawingResources.loadAnnotationFormat.format(percent), null)
        }
    }

    override fun onEnd() {
        CoroutineScope(Dispatchers.Main).launch {
            activity.isProcessingViewEnabled = true
            // The current fragment's FAB state is refreshed after the view is enabled, so the
            // refresh sees the new state.
            activity.currentFragment?.onFabStateRefreshed()
            processingLayout?.show()
        }
    }

    override fun isCancelled(): Boolean {
        return cancelClickListener.canceled
    }

    override fun onComplete(taskName: String) {
        CoroutineScope(Dispatchers.Main).launch {
            processingLayout?.setMessageRes(R.string.progressing_msg_adddocument)
        }
    }
}
