package com.belvirix.flexcilnote.pdfNavigation

import androidx.activity.e_2

class PagesRefreshAction(private val main: PDFFilesNavigationContainerMain) : () -> Unit {
    override fun invoke() {
        // Selection is cleared before the refresh is posted.
        main.pagesNavigationLayout?.clearSelection()
        main.post(e_2(0x0b, main))
    }
}
