package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.StringSupport

/**
 * A wrapper class for text objects on a [PdfPage].
 *
 * @param pointer Ptr to the text object in pdfium
 */
class PdfTextObject(pointer: Long) : PdfPageObject(pointer) {

    /**
     * Font name of the text object. null if no font name is available.
     */
    val fontName: String?
        get() = PdfLibrary.nativeTextObjGetFontName(pointer)

    /**
     * Font size of the text object.
     */
    val fontSize: Float
        get() = PdfLibrary.nativeTextObjGetFontSize(pointer)

    /**
     * Text rendering mode of the text object.
     */
    val textRenderMode: PdfTextRenderModes
        get() = PdfTextRenderModes.getByValue(PdfLibrary.nativeTextObjGetTextRenderMode(pointer))

    /**
     * Blend mode of the object.
     */
    val blendMode: PdfBlendMode
        get() = PdfBlendMode.getByValue(PdfLibrary.nativePageObjGetBlendModeType(pointer))

    /**
     * Text content of the text object. Returns null if there is no text can be retrieved.
     */
    fun getText(textPage: PdfTextPage): String? {
        // The text is read through the given text page, so that page must still be open, which
        // means close() has not been called on it.
        return PdfLibrary.nativeTextObjGetText(pointer, textPage.textPagePtr)
    }

    /**
     * Set the text content of a text object.
     */
    fun setText(text: String): Boolean {
        // The text is converted to null-terminated UTF-16 before it is passed to the native side.
        return PdfLibrary.nativeTextSetText(pointer, StringSupport.toUTF16NullTerminated(text))
    }

    /**
     * Full matrix of the object. Returns null if the object could not be retrieved.
     */
    val matrix: Matrix?
        get() = PdfLibrary.nativeTextObjGetMatrix(pointer)

    /**
     * Set the text rendering mode of a text object.
     */
    fun setTextRenderMode(renderMode: PdfTextRenderModes): Boolean {
        return PdfLibrary.nativeTextObjSetTextRenderMode(pointer, renderMode.value)
    }

    /**
     * Set the blend mode of a text object.
     */
    fun setBlendMode(blendMode: PdfBlendMode): Boolean {
        return PdfLibrary.nativePageObjSetBlendModeType(pointer, blendMode.value)
    }

    /**
     * Transform a page object by a matrix.
     */
    fun setMatrix(matrix: Matrix): Boolean {
        // Matrix fields go in a, b, c, d, e, f order, which is the order of a PDF affine matrix.
        return PdfLibrary.nativePageObjSetMatrix(pointer, matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f)
    }


}
