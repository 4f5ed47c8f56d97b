package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** A float point, as used by annotation vertices, lines and ink lists. */
@Keep
class PointF(var x: Float = 0f, var y: Float = 0f)
