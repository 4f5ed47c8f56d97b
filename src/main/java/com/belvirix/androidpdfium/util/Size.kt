package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** Width and height in PDF points; nativeGetPageSize fills it in place. */
@Keep
class Size(@get:JvmName("widthValue") var width: Float, @get:JvmName("heightValue") var height: Float) {
    // Callers use both the property and the accessor form.
    fun getWidth(): Float = width

    fun getHeight(): Float = height
}
