package com.belvirix.androidpdfium

/**
 * Type enumeration representing all possible text rendering modes of a [PdfTextObject]
 */
enum class PdfTextRenderModes(val value: Int) {
    UNKNOWN(-1),
    FILL(0),
    STROKE(1),
    FILL_STROKE(2),
    INVISIBLE(3),
    FILL_CLIP(4),
    STROKE_CLIP(5),
    FILL_STROKE_CLIP(6),
    CLIP(7);

    companion object {
        fun getByValue(value: Int): PdfTextRenderModes {
            // Throws NoSuchElementException for values outside -1..7, so an unexpected native mode
            // fails the getter that called it instead of giving UNKNOWN.
            return values().first { it.value == value }
        }
    }
}
