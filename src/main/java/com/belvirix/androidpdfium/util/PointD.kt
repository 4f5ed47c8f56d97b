package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** A double precision point; text page calls fill it in place. */
@Keep
class PointD(var x: Double = 0.0, var y: Double = 0.0)
