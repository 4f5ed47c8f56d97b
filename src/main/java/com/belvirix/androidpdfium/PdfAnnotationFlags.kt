/*
 * Annotation flags; each constant except NONE is a single bit.
 */
package com.belvirix.androidpdfium

enum class PdfAnnotationFlags(val value: Int) {
    NONE(0),
    INVISIBLE(1 shl 0),
    HIDDEN(1 shl 1),
    PRINT(1 shl 2),
    NOZOOM(1 shl 3),
    NOROTATE(1 shl 4),
    NOVIEW(1 shl 5),
    READONLY(1 shl 6),
    LOCKED(1 shl 7),
    TOGGLENOVIEW(1 shl 8);

    companion object {
        /**
         * Matches only exact values, so a combined mask such as 5 (INVISIBLE or PRINT) throws.
         */
        fun getByValue(value: Int) = values().first { it.value == value }
    }
}
