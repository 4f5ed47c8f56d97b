package com.belvirix.androidpdfium

/**
 * HTML font decoration type enumeration
 */
enum class PdfTextDecoration(val value: String) { UNDERLINE("underline"), LINE_THROUGH("line-through") }
