package com.belvirix.androidpdfium

/**
 * HTML font style enumeration
 */
enum class PdfFontStyle(val value: String) { NORMAL("normal"), ITALIC("italic"), OBLIQUE("oblique") }
