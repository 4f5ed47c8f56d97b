/*
 * Routes a processing-layout controller's calls to the main activity's processing progress
 * overlay. Each method forwards to the activity, so the activity owns all overlay state.
 */
package com.belvirix.flexcilnote

import android.view.View
import app.callbacks2.ProcessingLayoutController
import app.documents.DocumentsFragment
import app.filemanager.option.AnnotationScope
import com.belvirix.flexcilnote.edu.R

class AddDocumentListener(
    private val activity: MainActivity
) : ProcessingLayoutController {
    
    override fun hideProgress() = activity.hideProcessingProgress()
    
    /**
     * Despite its name, this also opens the overlay with the get-file message before attaching the
     * cancel listener.
     */
    override fun setCancelListener(listener: View.OnClickListener?) {
        activity.showProcessingProgress(R.string.progressing_msg_getfile, null)
        // The title format always receives 1 and 1 as its two counts.
        activity.setProcessingTitle(String.format(activity.getResources().getString(R.string.progressing_title_adddoc_fmt), 1, 1))
        activity.setProcessingCancelListener(listener)
    }
    
    /**
     * Closes the overlay. If the current fragment is the documents list, resets its filter to all
     * annotations so the list shows every entry.
     */
    override fun show() {
        activity.hideProcessingProgress()
        val fragment = activity.currentFragment
        if (fragment is DocumentsFragment) {
            fragment.onFilterChanged(AnnotationScope.ALL)
        }
    }
    
    override fun setMessageRes(resId: Int) {
        activity.setProcessingMessageRes(resId)
    }
    
    /**
     * Passes null as the activity's second argument, as the other message setters here do.
     */
    override fun setMessageText(message: String) {
        activity.setProcessingMessage(message, null)
    }
}
