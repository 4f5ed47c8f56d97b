package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/**
 * The four corners of a markup quad in PDF order: upper left, upper right, lower left, lower right.
 */
@Keep
class QuadPoints(
    var x1: Float, var y1: Float,
    var x2: Float, var y2: Float,
    var x3: Float, var y3: Float,
    var x4: Float, var y4: Float
)
