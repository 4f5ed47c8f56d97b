/*
 * Follows the progress of a paste through scroll-listener events. Each progress event shows a
 * message on the main thread, with targetKey used as the format string. Completion and dismissal
 * both report pageKeys as the selection, then reload the layout on the main thread; only the
 * suspend function they launch differs.
 */
package com.belvirix.flexcilnote.pdfNavigation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.callbacks2.ScrollListener

class PastePagesListener(
    private val pagesLayout: PDFPagesNavigationLayout,
    private val pageKeys: MutableList<String>,
    private val targetKey: String,
    private val insertIndex: Int
) : ScrollListener {

    override fun onScrolled(page: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            PastePagesProcessingSuspend(page, insertIndex, pagesLayout, targetKey)
        }
    }

    override fun onComplete() {
        val listener = pagesLayout.pageActionListener
        listener?.onPagesSelected(this.pageKeys)
        CoroutineScope(Dispatchers.Main).launch {
            PastePagesCompletedSuspend(pagesLayout)
        }
    }
 
    override fun onDismiss() {
        pagesLayout.pageActionListener?.onPagesSelected(this.pageKeys)
        CoroutineScope(Dispatchers.Main).launch {
            PastePagesFailedSuspend(pagesLayout)
        }
    }
}
