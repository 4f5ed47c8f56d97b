package com.belvirix.androidpdfium

/**
 * Type enumeration representing Segments in a PDFPath object
 */
enum class PdfSegments(val value: Int) {
    UNKNOWN(-1), LINETO(0), BEZIERTO(1), MOVETO(2);

    companion object {
        fun getByValue(value: Int): PdfSegments {
            // As in PdfSegmentTypes, an unmatched value throws and only -1 maps to UNKNOWN.
            return values().first { it.value == value }
        }
    }
}
