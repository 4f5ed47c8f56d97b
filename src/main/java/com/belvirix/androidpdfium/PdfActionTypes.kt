/*
 * Numeric action type codes; getByValue throws when no constant carries the code.
 */
package com.belvirix.androidpdfium

enum class PdfActionTypes(val value: Long) {
    UNSUPPORTED(0L),
    GOTO(1L),
    REMOTEGOTO(2L),
    URI(3L),
    LAUNCH(4L);

    companion object {
        fun getByValue(value: Long) = values().first { it.value == value }
    }
}
