package com.belvirix.androidpdfium

/**
 * A font loaded into the native library; close releases it.
 */
class PdfFont(internal var fontPtr: Long) {

    fun close() {
        PdfLibrary.nativeFontClose(fontPtr)
        fontPtr = 0L
    }
}
