package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** A point in page or view space. */
@Keep
class Point(var x: Float, var y: Float)
