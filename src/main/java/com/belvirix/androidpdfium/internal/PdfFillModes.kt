/*
 * Maps integer fill-mode codes to constants; getByValue throws NoSuchElementException for an
 * unknown code.
 */
package com.belvirix.androidpdfium.internal

enum class PdfFillModes(val value: Int) {
    NONE(0),
    ALTERNATE(1),
    WINDING(2);

    companion object {
        private val values = values()

        fun getByValue(value: Int): PdfFillModes {
            return values.first { it.value == value }
        }
    }
}
