/*
 * Wraps a native page-object pointer and exposes its transform, line style, colours, bounds, marks
 * and transparency, calling PdfLibrary with that pointer on each access. PdfPage.getObject creates
 * instances, picking a subclass by object type, and PdfPage.insertObject reads the internal
 * pointer. destroy releases the native object and zeroes the pointer, after which every call
 * passes 0.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.Color
import com.belvirix.androidpdfium.util.Matrix
import com.belvirix.androidpdfium.util.Rect

/**
 * Open so that type-specific wrappers can extend it.
 */
open class PdfPageObject(pointer: Long) {

    internal var pointer = 0L

    init {
        this.pointer = pointer
    }

    /**
     * The six values are the affine matrix entries a through f, passed to native code as given.
     */
    fun transform(a: Double, b: Double, c: Double, d: Double, e: Double, f: Double) {
        PdfLibrary.nativePageObjTransform(pointer, a, b, c, d, e, f)
    }

    /**
     * Widens each Float entry of the Matrix to Double and uses the same native call.
     */
    fun transform(matrix: Matrix) {
        PdfLibrary.nativePageObjTransform(pointer, matrix.a.toDouble(), matrix.b.toDouble(), matrix.c.toDouble(), matrix.d.toDouble(), matrix.e.toDouble(), matrix.f.toDouble())
    }

    val type: PdfPageObjectTypes
        get() = PdfPageObjectTypes.getByValue(PdfLibrary.nativePageObjectGetType(pointer))

    val lineCap: PdfLineCaps
        get() = PdfLineCaps.getByValue(PdfLibrary.nativePageObjectGetLineCap(pointer))

    val lineJoin: PdfLineJoins
        get() = PdfLineJoins.getByValue(PdfLibrary.nativePageObjectGetLineJoin(pointer))

    fun setLineCap(lineCap: PdfLineCaps): Boolean {
        return PdfLibrary.nativePageObjectSetLineCap(pointer, lineCap.value)
    }

    fun setLineJoin(lineJoin: PdfLineJoins): Boolean {
        return PdfLibrary.nativePageObjectSetLineJoin(pointer, lineJoin.value)
    }

    val fillColor: Color?
        get() = PdfLibrary.nativePageObjectGetFillColor(pointer)
    /**
     * Sends the colour as separate r, g, b and a components, while setStrokeColor passes the Color
     * object whole.
     */
    fun setFillColor(color: Color): Boolean {
        return PdfLibrary.nativePageObjSetFillColor(pointer, color.r, color.g, color.b, color.a)
    }

    val bounds: Rect?
        get() = PdfLibrary.nativePageObjectGetBounds(pointer)

    val strokeWidth: Float
        get() = PdfLibrary.nativePageObjectGetStrokeWidth(pointer)

    fun setStrokeWidth(strokeWidth: Float): Boolean {
        return PdfLibrary.nativePageObjectSetStrokeWidth(pointer, strokeWidth)
    }

    val strokeColor: Color?
        get() = PdfLibrary.nativePageObjectGetStrokeColor(pointer)

    fun setStrokeColor(color: Color): Boolean {
        return PdfLibrary.nativePageObjectSetStrokeColor(pointer, color)
    }

    val marksCount: Int
        get() = PdfLibrary.nativePageObjectCountMarks(pointer)

    /**
     * Returns a wrapper for the mark at index, or null when the native handle is 0.
     */
    fun getMark(index: Long): PdfPageObjectMark? {
        val pagePointer = PdfLibrary.nativePageObjectGetMark(pointer,index)
        if(pagePointer != 0L) {
            return PdfPageObjectMark(pagePointer)
        }else{
            return null
        }
    }

    val rect: Rect?
        get() = PdfLibrary.nativePageObjectGetRect(pointer)

    fun hasTransparency(): Boolean {
        return PdfLibrary.nativePageObjectHasTransparency(pointer)
    }

    fun destroy() {
        PdfLibrary.nativeDestroyPageObject(pointer)
        pointer = 0
    }
}
