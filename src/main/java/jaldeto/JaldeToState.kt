package jaldeto

import android.graphics.Bitmap
import android.util.ArrayMap

/** Page bitmaps kept between page views; the main screen drops them when it comes back. */
object JaldeToState {
    @JvmField
    var cache: ArrayMap<String, Bitmap>? = null
}
