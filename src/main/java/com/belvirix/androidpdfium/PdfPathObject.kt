/*
 * Wraps a native path page object by its pointer and forwards each call to PdfLibrary, splitting
 * points into x and y and turning integer codes into enums. moveTo, lineTo, the bezierTo overloads
 * and closePath build the path, each returning the native Boolean result. getSegmentsCount and
 * getSegment read it back.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.Point

class PdfPathObject(pointer: Long): PdfPageObject(pointer) {
    /**
     * Two points go to the quadratic native call; the three-point overload below uses the cubic
     * one.
     */
    fun bezierTo(point1: Point, point2: Point): Boolean {
        return PdfLibrary.nativePathQuadBezierTo(pointer, point1.x, point1.y, point2.x, point2.y)
    }

    fun bezierTo(point1: Point, point2: Point, point3: Point): Boolean {
        return PdfLibrary.nativePathBezierTo(pointer, point1.x, point1.y, point2.x, point2.y, point3.x, point3.y)
    }

    fun closePath(): Boolean {
        return PdfLibrary.nativePathClose(pointer)
    }

    fun getBlendMode(): PdfBlendMode {
        // Uses the general page object blend call rather than a path-specific one.
        return PdfBlendMode.getByValue(PdfLibrary.nativePageObjGetBlendModeType(pointer))
    }

    fun getFillMode(): PdfFillModes {
        return PdfFillModes.getByValue(PdfLibrary.nativePathGetFillMode(pointer))
    }

    fun getMatrix(): Matrix? {
        return PdfLibrary.nativePathGetMatrix(pointer)
    }

    fun getSegment(index: Int): PdfPathSegment? {
        val segmentPtr = PdfLibrary.nativePathGetPathSegment(pointer, index)
        // A zero pointer means no segment at that index, so null is returned instead of a wrapper.
        return if (segmentPtr != 0L) PdfPathSegment(segmentPtr) else null
    }

    fun getSegmentsCount(): Int {
        return PdfLibrary.nativePathGetSegmentsCount(pointer)
    }

    fun getStroke(): Boolean {
        return PdfLibrary.nativePathGetStroke(pointer)
    }

    fun lineTo(point: Point): Boolean {
        return PdfLibrary.nativePathLineTo(pointer, point.x, point.y)
    }

    fun moveTo(point: Point): Boolean {
        return PdfLibrary.nativePathMoveTo(pointer, point.x, point.y)
    }

    fun setBlendMode(blendMode: PdfBlendMode): Boolean {
        return PdfLibrary.nativePageObjSetBlendModeType(pointer, blendMode.value)
    }

    fun setDrawMode(fillMode: PdfFillModes, stroke: Boolean): Boolean {
        return PdfLibrary.nativePathSetDrawMode(pointer, fillMode.value, stroke)
    }

    fun setMatrix(matrix: Matrix): Boolean {
        return PdfLibrary.nativePathSetMatrix(pointer, matrix)
    }
}
