/*
 * Two color kinds keyed by integer; lookup throws on other values.
 */
package com.belvirix.androidpdfium

enum class PdfAnnotationColorTypes(val value: Int) {
    Color(0), InteriorColor(1);

    companion object {
        fun getByValue(value: Int) = values().first( { it.value == value })
    }
}
