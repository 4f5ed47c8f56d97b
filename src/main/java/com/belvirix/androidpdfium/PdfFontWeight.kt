package com.belvirix.androidpdfium

/**
 * HTML font weight enumeration
 */
enum class PdfFontWeight(val value: String) { NORMAL("normal"), BOLD("bold") }
