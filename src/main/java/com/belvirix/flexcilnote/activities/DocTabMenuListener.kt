package com.belvirix.flexcilnote.activities

import app.document.core.RecentDocuments
import com.belvirix.flexcilnote.writingView.WritingFragment
import doctab.DocTabEvents

/** The document tab menu's choices, acting on the editor's tabs (RecentDocuments' document keys). */
internal class DocTabMenuListener(
    private val activity: WritingViewActivity,
    private val fragment: WritingFragment
) : DocTabEvents {

    override fun selectDocument(docKey: String) = fragment.openDocumentByKey(docKey, null, null, false)

    // As the tab's own close button: a shown document gives way to its neighbour tab.
    override fun closeDocument(docKey: String) = fragment.switchDocument(docKey)

    override fun closeOtherDocuments() {
        val shown = fragment.pdfView?.getCurDocumentKey()
        RecentDocuments.recentKeys.filter { it != shown }.forEach { fragment.switchDocument(it) }
    }

    /** "Close all": every tab goes and the editor closes. */
    override fun onClose() {
        RecentDocuments.recentKeys.toList().forEach { RecentDocuments.removeKey(it) }
        activity.closeWritingView()
    }

    override fun onTitleChanged(title: String) {}
    override fun onStart() {}
    override fun onStop() {}
    override fun onUrlChanged(url: String) {}
}
