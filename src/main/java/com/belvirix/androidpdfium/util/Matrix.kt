package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/**
 * Affine matrix (a, b, c, d, e, f) in PDF order: x' = a*x + c*y + e, y' = b*x + d*y + f.
 */
@Keep
class Matrix(
    var a: Float = 1f,
    var b: Float = 0f,
    var c: Float = 0f,
    var d: Float = 1f,
    var e: Float = 0f,
    var f: Float = 0f
)
