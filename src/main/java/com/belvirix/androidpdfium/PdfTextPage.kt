package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.PointD
import com.belvirix.androidpdfium.util.Rect
import com.belvirix.androidpdfium.util.RectD

/**
 * A class that represents a textpage on a PDF page.
 *
 * @constructor creates PdfTextPage
 *
 * @param textPagePtr the pointer to the text page in pdfium
 */
class PdfTextPage(internal var textPagePtr: Long) {

    /**
     * Close the text page to free up memory.
     */
    fun close() {
        // textPagePtr is set to 0 after the native close, so a second close or a later call passes
        // 0 rather than the freed pointer. Any calls made after close() still go to the native
        // side.
        PdfLibrary.nativeCloseTextPage(this.textPagePtr)
        // Zeroing here is the only sign that the page is closed, and getPtr() returns 0 from then
        // on.
        textPagePtr = 0
    }

    /**
     * Get the number of characters on the text page.
     *
     * @return the number of characters on the text page.
     */
    fun getCharsCount(): Int {
        return PdfLibrary.nativeTextPageCountChars(this.textPagePtr)
    }

    /**
     * Get the unicode of the character at {@code index}.
     *
     * @param index the index of the character to get.
     * @return The unicode of the character at {@code index}.
     */
    fun getUnicode(index: Int): Long {
        return PdfLibrary.nativeTextPageGetUnicode(this.textPagePtr, index)
    }

    /**
     * Get the bounds of the character at {@code index}.
     *
     * @param index The index of the character to get the bounds of.
     * @param rect Receives the bounds of the character at {@code index}.
     */
    fun getCharBox(index: Int, rect: RectD): Boolean {
        // The result is written into the RectD passed in, and the Boolean reports success, so the
        // rect contents are only valid when this returns true.
        return PdfLibrary.nativeTextPageGetCharBox(this.textPagePtr, index, rect)
    }

    /**
     * Get the loose bounds of the character at {@code index}.
     *
     * @param index The index of the character to get the loose bounds of.
     * @param rect Receives the loose bounds of the character at {@code index}.
     */
    fun getLooseCharBox(index: Int, rect: Rect): Boolean {
        // Unlike getCharBox, this fills an integer-based Rect and not a RectD.
        return PdfLibrary.nativeTextPageGetLooseCharBox(this.textPagePtr, index, rect)
    }


    /**
     * Get the text contained in the text bound.
     *
     * @return a String containing the text in the text bound
     */
    fun getBoundedText(left: Double, top: Double, right: Double, bottom: Double): String? {
        return PdfLibrary.nativeTextPageGetBoundedText(this.textPagePtr, left, top, right, bottom)
    }

    /**
     * Get the text contained in the character range.
     *
     * @param startIndex the index of the first character to start from
     * @param count the number of characters that should be included in the output
     *
     * @return a String containing the text in the char range
     */
    fun getText(startIndex: Int, count: Int): String? {
        return PdfLibrary.nativeTextPageGetText(this.textPagePtr, startIndex, count)
    }

    /**
     * Get the count of rectangle areas occupied by a segment of the text page,
     * starting from a character index.
     *
     * @param startIndex starting character index
     * @param count count of chars used byt this method
     *
     * @return the number of rectangles started from a character
     */
    fun getRectsCount(startIndex: Int, count: Int): Int {
        // Use this count to bound the index given to getRect. The rectangles come from the most
        // recent count for this text page.
        return PdfLibrary.nativeTextPageCountRects(this.textPagePtr, startIndex, count)
    }

    /**
     * Get a specified rectangle among all rectangles of PdfTextPage object.
     *
     * @param index the rectangle's index
     * @param rect receives its coordinates left, top, right and bottom
     */
    fun getRect(index: Int, rect: RectD): Boolean {
        return PdfLibrary.nativeTextPageGetRect(this.textPagePtr, index, rect)
    }

    /**
     * Get char index at position.
     *
     * @param point The point at which to get the char.
     * @param toleranceX Tolerance x position in pdf coordinates.
     * @param toleranceY Tolerance y position in pdf coordinates.
     *
     * @return Char index.
     */
    fun getCharIndexAtPos(point: PointD, toleranceX: Double, toleranceY: Double): Int {
        // The point is in PDF coordinates, the same as the tolerances.
        return PdfLibrary.nativeTextPageGetCharIndexAtPos(this.textPagePtr, point.x, point.y, toleranceX, toleranceY)
    }

    /**
     * Get the text point of the baseline origin of this character on this textpage.
     */
    fun getCharOrigin(index: Int, point: PointD): Boolean {
        return PdfLibrary.nativeTextPageGetCharOrigin(this.textPagePtr, index, point)
    }

    /**
     * Get a specified character info
     *
     */
    fun getCharAngle(index: Int): Float {
        return PdfLibrary.nativeTextPageGetCharAngle(this.textPagePtr, index)
    }


    /**
     * Get the line count of the textpage
     *
     * @return Line count
     */
    fun getLineCount(): Int {
        return PdfLibrary.nativeGetLineCount(this.textPagePtr)
    }

    fun getWordCountInLine(lineNumber: Int): Int {
        return PdfLibrary.nativeGetWordCountInLine(this.textPagePtr, lineNumber)
    }

    fun getTextRenderMode(charIndex: Int): PdfTextRenderModes {
        // Any native value outside -1..7 makes getByValue throw.
        return PdfTextRenderModes.getByValue(PdfLibrary.nativeTextPageGetTextRenderMode(this.textPagePtr, charIndex))
    }

    fun getFontSize(charIndex: Int): Double {
        return PdfLibrary.nativeTextPageGetFontSize(this.textPagePtr, charIndex)
    }

    fun getFontWeight(charIndex: Int): Int {
        return PdfLibrary.nativeTextPageGetFontWeight(this.textPagePtr, charIndex)
    }

    fun getFontInfo(charIndex: Int, flags: Int): String? {
        // The font name comes back as the string, while flags is passed in by value, so any font
        // flags are not returned to the caller.
        return PdfLibrary.nativeTextPageGetFontInfo(this.textPagePtr, charIndex, flags)
    }

    fun getStrokeColor(charIndex: Int, color: Color): Boolean {
        // The stroke color is written into the given Color object, and the Boolean reports whether
        // that worked.
        return PdfLibrary.nativeTextPageGetStrokeColor(this.textPagePtr, charIndex, color)
    }

    fun getFillColor(charIndex: Int, color: Color): Boolean {
        return PdfLibrary.nativeTextPageGetFillColor(this.textPagePtr, charIndex, color)
    }

    /**
     * Returns 0 once close() has been called.
     */
    fun getPtr(): Long {
        return this.textPagePtr
    }
}
