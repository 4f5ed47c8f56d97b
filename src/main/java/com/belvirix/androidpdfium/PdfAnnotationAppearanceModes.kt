/*
 * Integer appearance mode codes, with a lookup that throws for unknown codes.
 */
package com.belvirix.androidpdfium

enum class PdfAnnotationAppearanceModes(val value: Int) {
    NORMAL(0),
    ROLLOVER(1),
    DOWN(2),
    COUNT(3);

    companion object {
        fun getByValue(value: Int) = values().first { it.value == value }
    }
}
