package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** Width and height in PDF points; nativeGetPageSize fills it in place. */
@Keep
class Size(@get:JvmName("widthValue") var width: Float, @get:JvmName("heightValue") var height: Float) {
    /** From a bitmap's pixel size. */
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())

    // Callers use both the property and the accessor form.
    fun getWidth(): Float = width

    fun getHeight(): Float = height
}
