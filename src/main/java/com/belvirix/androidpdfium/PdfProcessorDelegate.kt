package com.belvirix.androidpdfium

/**
 * Delegate class for PDFProcessor.
 */
open class PdfProcessorDelegate {

    /**
     * Called from PDFProcessor for every page it finishes modification of.
     */
    open fun processor(processor: PdfProcessor, currentIndex: Int, totalPageCount: Int) {}

    /**
     * Called when the PDFProcessor finished but was cancelled or failed to finish
     */
    open fun processorCancelled(processor: PdfProcessor) {}

    /**
     * Called when the PDFProcessor failed to finish
     */
    open fun processorFailed(processor: PdfProcessor) {}

    /**
     * Called when the PDFProcessor finished successfully with the new PdfDocument.
     */
    open fun processorFinished(processor: PdfProcessor, document: PdfDocument) {}
}
