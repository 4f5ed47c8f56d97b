package com.belvirix.flexcilnote.pdfNavigation

import app.braronor.callbacks.AnnotationFilter

class PostToViewLambda(
    private val pagesLayout: PDFPagesNavigationLayout
) : (String) -> Unit {
    override fun invoke(attachmentKey: String) {
        // Deferred to the view's message queue so it runs on the UI thread after the current pass.
        pagesLayout.post {
            pagesLayout.pageActionListener?.let { listener ->
                listener.onEnableAddPageButton(true)
                for (textView in listener.getListOfAddTemplateButton()) {
                    // Each add-template button carries the attachment key as its tag for later
                    // use.
                    textView.setTag(attachmentKey)
                }
            }
            // The grid lists all pages again, the new one among them, and the host hears the
            // document changed, as after a blank page.
            pagesLayout.filterMode = AnnotationFilter.All
            pagesLayout.reloadPages()
            pagesLayout.pageActionListener?.onPagesSelected(listOf(attachmentKey))
        }
    }
}
