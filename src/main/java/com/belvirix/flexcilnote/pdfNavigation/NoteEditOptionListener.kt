/*
 * Handles closing the note option panel by dimming the slide-up layout and confirming the note
 * editor; apply and reset do nothing.
 */
package com.belvirix.flexcilnote.pdfNavigation

import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout

class NoteEditOptionListener(
    private val main: PDFFilesNavigationContainerMain,
    private val layout: NoteEditLayout
): NoteEditOptionLayout.ActionListener {
    override fun onApply() {}

    override fun onDismiss() {
        main.slideUpController?.innerSlideupLayout?.setDimmed(true)
        layout.onConfirm()
    }

    override fun onReset() {}
}
