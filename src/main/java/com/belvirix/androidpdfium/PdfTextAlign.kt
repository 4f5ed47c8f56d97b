package com.belvirix.androidpdfium

/**
 * HTML text align attribute type enumeration
 */
enum class PdfTextAlign(val value: String, val number: Int) { LEFT("left", 0), RIGHT("right", 2), CENTER("center", 1) }
