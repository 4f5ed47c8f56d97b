package com.belvirix.androidpdfium

/**
 * Default font language handed to the native library at start-up, as its charset code.
 */
enum class PdfFontLanguage(val charset: Int) {
    DEFAULT(1)
}
