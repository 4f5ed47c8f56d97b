/*
 * Wraps one native path segment pointer, as returned by PdfPathObject.getSegment, and reads its
 * close flag, point and type through PdfLibrary.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Point

class PdfPathSegment(private val pathSegmentPtr: Long) {
    fun getClose(): Boolean {
        return PdfLibrary.nativePathSegmentGetClose(pathSegmentPtr)
    }

    fun getPoint(): Point? {
        return PdfLibrary.nativePathSegmentGetPoint(pathSegmentPtr)
    }

    fun getType(): PdfSegmentTypes {
        return PdfSegmentTypes.getByValue(PdfLibrary.nativePathSegmentGetType(pathSegmentPtr))
    }
}
