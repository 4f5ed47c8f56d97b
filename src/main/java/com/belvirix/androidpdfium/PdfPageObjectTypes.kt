/*
 * Maps integer page object type codes to enum constants; getByValue throws NoSuchElementException
 * for any unlisted code.
 */
package com.belvirix.androidpdfium

enum class PdfPageObjectTypes(val value: Int) {
    UNKNOWN(0),
    TEXT(1),
    PATH(2),
    IMAGE(3),
    SHADING(4),
    FORM(5);

    companion object {
        fun getByValue(value: Int): PdfPageObjectTypes {
            return values().first {it.value == value}
        }
    }
}
