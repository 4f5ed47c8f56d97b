package com.belvirix.androidpdfium

/**
 * Type enumeration representing Segments in a PDFPath object
 */
enum class PdfSegmentTypes(val value: Int) {
    UNKNOWN(-1), LINETO(0), BEZIERTO(1), MOVETO(2);

    companion object {
        fun getByValue(value: Int): PdfSegmentTypes {
            // An unmatched value throws NoSuchElementException instead of mapping to UNKNOWN;
            // UNKNOWN is returned only for exactly -1.
            return values().first { it.value == value }
        }
    }
}
