/*
 * Pastes the clipboard's pages into a document at pageIndex when run, and takes one of three
 * paths. With a target path and copying allowed, it calls DocumentManager.copyPages with a
 * PastePagesListener that shares the pastedItems list, the progress text and the page count. If
 * copying is not allowed, it shows a toast on the main thread. With no target path, it only
 * refreshes the pages.
 */
package app.braronor.callbacks

import app.document.core.DocumentManager
import app.fileitem.FileItem
import app.pagestore.PagesClipboard
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.CopyNotAllowedToastSuspend
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.pdfNavigation.PastePagesListener
import com.belvirix.flexcilnote.pdfNavigation.RefreshPagesSuspend
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PastePagesRunnable(
    private val pageIndex: Int,
    private val layout: PDFPagesNavigationLayout,
    private val targetPath: String?,
    private val docKey: String,
    private val notAllowed: Ref.BooleanRef
) : Runnable {
    override fun run() {
        // The clipboard is read when run executes, not when the runnable is built, so the count
        // matches the keys passed to copyPages.
        val totalPages = PagesClipboard.pageKeys.size
        val progressMsg = layout.resources.getString(R.string.progressing_msg_nav_pageedit_copying_fmt)
        val pastedItems = ArrayList<String>()

        val path = targetPath
        if (path != null) {
            if (!notAllowed.element) {
                val context = layout.context
                val copySources = PagesClipboard.pageKeys
                val listener = PastePagesListener(layout, pastedItems, progressMsg, totalPages)

                // The grid names documents by file item; pages are copied between document keys.
                fun documentKey(key: String) = DocumentManager.findFileItem(key, true)?.getDocumentKey() ?: key
                // A key with no matching file item is passed through as it is. pastedItems starts
                // empty and is the same list the listener holds.
                DocumentManager.copyPages(context, documentKey(path), copySources, documentKey(docKey), pageIndex, false, pastedItems, listener)
            } else {
                CoroutineScope(Dispatchers.Main).launch { CopyNotAllowedToastSuspend(layout) }
            }
        } else {
            // A null target path skips copying entirely and only redraws docKey's pages at
            // pageIndex.
            CoroutineScope(Dispatchers.Main).launch { RefreshPagesSuspend(layout, docKey, pageIndex) }
        }
    }
}
