package com.belvirix.androidpdfium

/** Line join styles, valued as the PDF /LJ operand. */
enum class PdfLineJoins(val value: Int) {
    MITER(0),
    ROUND(1),
    BEVEL(2);

    companion object {
        fun getByValue(value: Int): PdfLineJoins = values().first { it.value == value }
    }
}
