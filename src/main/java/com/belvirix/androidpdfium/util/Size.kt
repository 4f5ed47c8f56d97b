package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

/** Width and height in PDF points; nativeGetPageSize fills it in place. */
@Keep
class Size(var width: Float, var height: Float)
