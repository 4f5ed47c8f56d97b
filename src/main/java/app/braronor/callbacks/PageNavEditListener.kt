/*
 * Serves three edit buttons chosen by actionId. Id 0 leaves edit mode, or else reports a page tap
 * or the start of a page action. Id 1 shows a copying message and posts PagesNavRunnable with id
 * 2. Any other id runs rotateRightCoroutine on the main dispatcher.
 */
package app.braronor.callbacks

import android.view.View
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PageNavEditListener(
    private val layout: PDFPagesNavigationLayout,
    private val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            // While a load is pending and both the current document and the adapter's page key are
            // known, the tap goes to onPageTapped. In every other case, onPageActionStarted is
            // called.
            0 -> { if (layout.editMode) { layout.editMode = false } else { if (layout.isPageLoadPending) { val doc = layout.currentDocKey; val pageKey = layout.pageAdapter?.pageKey; if (doc != null && pageKey != null) { layout.pageActionListener?.onPageTapped(doc, pageKey); return } else { layout.pageActionListener?.onPageActionStarted() } } else { layout.pageActionListener?.onPageActionStarted() } } }
            // A true access check stops the copy before any progress is shown. The work is posted,
            // so it runs on a later pass of the UI queue after showProgress returns.
            1 -> { if (layout.checkProAccess()) return; val msg = layout.resources.getString(R.string.progressing_msg_nav_pageedit_copying); layout.showProgress(msg); layout.post(PagesNavRunnable(layout, 2)) }
            else -> { CoroutineScope(Dispatchers.Main).launch(block = { layout.rotateRightCoroutine() }) }
        }
    }
}
