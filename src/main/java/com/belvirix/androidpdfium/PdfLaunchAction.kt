package com.belvirix.androidpdfium

class PdfLaunchAction(document: PdfDocument, pointer: Long) : PdfAction(document, pointer, PdfActionTypes.LAUNCH) {

    /** The file the action launches, as stored in the document. */
    val relativePath: String?
        get() = PdfLibrary.nativeActionGetFilePath(pointer)
}
