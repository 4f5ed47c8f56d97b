package com.belvirix.androidpdfium

/** What PdfProcessorConfiguration.modifyAllAnnotations does to every annotation of a document. */
enum class PdfAnnotationChangeTypes {
    /** Flatten into the page content as normally displayed. */
    FlATTEN,
    /** Flatten into the page content as printed. */
    PRINT
}
