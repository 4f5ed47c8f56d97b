/*
 * A ProcessingResultListener tied to one trash popup layout. When processing completes, it
 * permanently deletes the document under the layout's fileKey and calls the layout's callback
 * onDone. It then posts UiStepRunnable to the layout and launches TrashCleanupCoroutine on the
 * main dispatcher. Start and dismiss do nothing.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.trashfragment

import androidx.appcompat.widget.UiStepRunnable
import app.document.core.DocumentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.callbacks2.ProcessingResultListener
import trashcleanup.TrashCleanupCoroutine

class TrashActionListener(val layout: TrashGridItemPopupLayout) :
    ProcessingResultListener {

    override fun onStart() {
        // no-op
    }

    override fun onComplete() {
        // fileKey must be set before completion; the !! throws NullPointerException when it is
        // null.
        DocumentManager.deletePermanently(layout.fileKey!!)
        layout.listener?.onDone()
        layout.post(UiStepRunnable(21, layout))

        CoroutineScope(Dispatchers.Main).launch(
            block = TrashCleanupCoroutine(layout, null))

    }

    override fun onDismiss() {
        // no-op
    }
}
