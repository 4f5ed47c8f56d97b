package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Rect

/**
 * Class representing a search result in a PDF document.
 */
class PdfSearchResult(
    /**
     * 0 based index of the page that the result is in.
     */
    val pageIndex: Int,
    /**
     * The preview text of the result.
     */
    val previewText: String,
    /**
     * The range of the result inside the preview text.
     */
    val rangeInPreviewText: IntRange,
    /**
     * The range of the result inside the whole page text.
     */
    val range: IntRange,
    /**
     * All match rectangles for the result.
     */
    val selection: List<Rect>,
    /**
     * The PDFDocument that contains the result.
     */
    val document: PdfDocument
)
