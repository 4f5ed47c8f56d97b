/*
 * Pairs each border style with its one-letter code; lookup throws on unknown codes.
 */
package com.belvirix.androidpdfium

enum class PdfAnnotationBorderStyle(val value: String) {
    SOLID("S"),
    DASHED("D"),
    BEVELED("B"),
    INSET("I"),
    UNDERLINE("U");

    companion object {
        fun getByValue(value: String) = values().first( { it.value == value })
    }
}
