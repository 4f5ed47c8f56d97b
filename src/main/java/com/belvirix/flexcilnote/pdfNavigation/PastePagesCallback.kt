/*
 * Turns add-page events into layout actions for one insertion point in the target document.
 * Choosing a template or cancelling a paste adds a page at insertIndex. Preparing a paste records
 * the target key and index on the layout, then asks the image picker listener for move info.
 * Starting a paste shows a copying progress message and posts a runnable carrying both keys and
 * the shared paste-mode flag.
 */
package com.belvirix.flexcilnote.pdfNavigation

import bc.AddPageListener
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref
import app.braronor.callbacks.PastePagesRunnable

class PastePagesCallback(
    private val insertIndex: Int,
    private val pagesLayout: PDFPagesNavigationLayout,
    private val targetKey: String,
    private val sourceKey: String,
    private val pasteMode: Ref.BooleanRef
) : AddPageListener {

    override fun onPagesOrientationChanged(page: Int, fileKey: String) {
        pagesLayout.pageActionListener?.onPagesOrientationChanged(page, fileKey, pagesLayout.getSelectedPageKeys())
    }

    override fun onTemplateSelected(fileKey: String, selecteTemplateName: String) {
        PDFPagesNavigationLayout.addPageFromTemplate(insertIndex, pagesLayout, targetKey, selecteTemplateName)
    }

    override fun onPreparePaste() {
        // The pending fields are set before the request, so they are already in place when
        // getPageMoveInfo runs.
        pagesLayout.pendingDocKey = targetKey
        pagesLayout.pendingPageIndex = insertIndex
        pagesLayout.imagePickerProviderListener?.getPageMoveInfo()
    }

    override fun onStartPaste() {
        val msg = pagesLayout.resources.getString(R.string.progressing_msg_nav_pageedit_copying)
        pagesLayout.showProgress(msg)
        // Posting queues the copy on the view's thread, so it starts only after this callback
        // returns and the progress message is up.
        pagesLayout.post(PastePagesRunnable(insertIndex, pagesLayout, sourceKey, targetKey, pasteMode))
    }

    override fun onPasteCancelled() {
        // A cancelled paste still inserts a page at the same index.
        PDFPagesNavigationLayout.addPage(pagesLayout, targetKey, insertIndex)
    }
}
