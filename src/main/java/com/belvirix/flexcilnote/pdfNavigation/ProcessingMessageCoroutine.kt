/*
 * Sets the container's processing message, falling back to the default progress string when no
 * message was given.
 */
package com.belvirix.flexcilnote.pdfNavigation

import com.belvirix.flexcilnote.edu.R

class ProcessingMessageCoroutine(
    private val main: PDFFilesNavigationContainerMain,
    private val message: String?
) {
    fun run() {
        val msg: String = message ?: main.resources.getString(R.string.default_progress_msg)
        main.setProcessingMessage(msg) // update the text display
    }
}
