package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** Double precision rectangle; text page calls fill it in place. */
@Keep
class RectD(
    var left: Double = 0.0,
    var top: Double = 0.0,
    var right: Double = 0.0,
    var bottom: Double = 0.0
)
