/*
 * When invoked, queues the refresh action through the container's post, so it runs later on the UI
 * thread rather than inside the caller.
 */
package app.braronor.callbacks

import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain

class PostOnMainFunction(val main : PDFFilesNavigationContainerMain,
                         val callback: PDFFilesNavigationContainerMain.PagesRefreshAction)
                            : (() -> Unit){
    override fun invoke() {
        main.post { callback() }
    }
}
