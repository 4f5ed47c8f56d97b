/*
 * Lists render flags, each one distinct bit, and finds a flag by its exact value.
 */
package com.belvirix.androidpdfium

enum class PdfPageRenderFlags(val value: Int) {
    ANNOT(0x01),
    LCD_TEXT(0x02),
    NO_NATIVETEXT(0x04),
    GRAYSCALE(0x08),
    REVERSE_BYTE_ORDER(0x10),
    RENDER_LIMITEDIMAGECACHE(0x200),
    RENDER_FORCEHALFTONE(0x400),
    PRINTING(0x800),
    RENDER_NO_SMOOTHTEXT(0x1000),
    RENDER_NO_SMOOTHIMAGE(0x2000),
    RENDER_NO_SMOOTHPATH(0x4000);

    companion object {
        fun getByValue(value: Int): PdfPageRenderFlags {
            // Matches one exact flag only, so a combined mask such as 0x03 finds nothing and first
            // throws NoSuchElementException.
            return values().first {it.value == value}
        }
    }
}
