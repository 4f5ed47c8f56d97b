package com.belvirix.androidpdfium.util

import androidx.annotation.Keep
import kotlin.math.abs

/**
 * A rectangle by its edges. In PDF space top is above bottom (top > bottom), in view space the
 * other way round; width and height are therefore the absolute extents. Native calls fill it in
 * place.
 */
@Keep
class Rect(var left: Float, var top: Float, var right: Float, var bottom: Float) {
    /** From edges held as doubles. */
    constructor(left: Double, top: Double, right: Double, bottom: Double) :
        this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    val width: Float
        get() = abs(right - left)

    val height: Float
        get() = abs(bottom - top)
}
