/*
 * Annotation subtypes, each with a sequential code and a distinct bit, so that a set of subtypes
 * packs into one Int mask.
 */
package com.belvirix.androidpdfium

enum class PdfAnnotationSubTypes(val value: Int, val uniqueValue: Int) {
    UNKNOWN(0, 1 shl 27),
    TEXT(1, 1 shl 0),
    LINK(2, 1 shl 1),
    FREETEXT(3, 1 shl 2),
    LINE(4, 1 shl 3),
    SQUARE(5, 1 shl 4),
    CIRCLE(6, 1 shl 5),
    POLYGON(7, 1 shl 6),
    POLYLINE(8, 1 shl 7),
    HIGHLIGHT(9, 1 shl 8),
    UNDERLINE(10, 1 shl 9),
    SQUIGGLY(11, 1 shl 10),
    STRIKEOUT(12, 1 shl 11),
    STAMP(13, 1 shl 12),
    CARET(14, 1 shl 13),
    INK(15, 1 shl 14),
    POPUP(16, 1 shl 15),
    FILEATTACHMENT(17, 1 shl 16),
    SOUND(18, 1 shl 17),
    MOVIE(19, 1 shl 18),
    WIDGET(20, 1 shl 19),
    SCREEN(21, 1 shl 20),
    PRINTERMARK(22, 1 shl 21),
    TRAPNET(23, 1 shl 22),
    WATERMARK(24, 1 shl 23),
    THREED(25, 1 shl 24),
    RICHMEDIA(26, 1 shl 25),
    XFAWIDGET(27, 1 shl 26);

    companion object {
        /**
         * ORs the bits of the listed subtypes: [TEXT, LINK] gives 1 or 2 = 3, and duplicates
         * change nothing. An empty list yields 0 instead of making reduce throw.
         */
        internal fun combine(includeAnnotation: List<PdfAnnotationSubTypes>) = includeAnnotation.takeIf { it.isNotEmpty() }?.map { it.uniqueValue }?.reduce { acc, i -> acc or i  } ?: 0
        fun getByValue(value: Int) = values().first { it.value == value }
    }
}
