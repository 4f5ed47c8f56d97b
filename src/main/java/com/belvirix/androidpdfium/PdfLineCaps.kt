package com.belvirix.androidpdfium

/** Line cap styles, valued as the PDF /LC operand. */
enum class PdfLineCaps(val value: Int) {
    BUTT(0),
    ROUND(1),
    PROJECTING_SQUARE(2);

    companion object {
        fun getByValue(value: Int): PdfLineCaps = values().first { it.value == value }
    }
}
