/*
 * Clears the page list selection, then posts a task to the main container.
 */
package com.belvirix.flexcilnote.pdfNavigation

import androidx.activity.TaskRunnable

class PagesRefreshAction(private val main: PDFFilesNavigationContainerMain) : () -> Unit {
    override fun invoke() {
        main.pagesNavigationLayout?.clearSelection()
        main.post(TaskRunnable(0x0b, main))
    }
}
