package com.belvirix.androidpdfium

class PdfGoToAction(document: PdfDocument, pointer: Long) : PdfAction(document, pointer, PdfActionTypes.GOTO) {

    /**
     * Target page of the action's destination, or -1 when the action has none.
     */
    val pageIndex: Int
        get() = getDestination()?.pageIndex ?: -1
}
