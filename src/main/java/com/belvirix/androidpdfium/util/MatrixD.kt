package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/**
 * Double precision form of [Matrix], used for image objects.
 */
@Keep
class MatrixD(
    var a: Double,
    var b: Double,
    var c: Double,
    var d: Double,
    var e: Double,
    var f: Double
)
