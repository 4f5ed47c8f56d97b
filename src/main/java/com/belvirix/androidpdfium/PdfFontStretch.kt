package com.belvirix.androidpdfium

/**
 * HTML font stretch enumeration
 */
enum class PdfFontStretch(val value: String) { NORMAL("normal"), CONDENSED("condensed"), EXPANDED("expanded") }
