package com.belvirix.androidpdfium

import android.graphics.Bitmap
import com.belvirix.androidpdfium.util.MatrixD

/**
 * An image page object. The image is placed by its matrix, which maps the unit square onto the
 * page.
 */
class PdfImageObject(pointer: Long) : PdfPageObject(pointer) {

    val matrix: MatrixD?
        get() = PdfLibrary.nativeImageObjGetMatrix(pointer)

    val bitmap: Bitmap?
        get() = PdfLibrary.nativeImageObjGetBitmap(pointer)

    fun setMatrix(matrix: MatrixD): Boolean {
        return PdfLibrary.nativeImageObjSetMatrix(pointer, matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f)
    }

    /** The image is not tied to a page yet, so no page handle is passed. */
    fun setBitmap(bitmap: Bitmap): Boolean {
        return PdfLibrary.nativeImageObjSetBitmap(pointer, 0L, bitmap)
    }
}
