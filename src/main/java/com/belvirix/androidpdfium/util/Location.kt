/*
 * Optional x, y and zoom values; each may be null, which is the default.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

@Keep
class Location(x: Float? = null, y: Float? = null, zoom: Float? = null) {
    var x: Float? = x
    var y: Float? = y
    var zoom: Float? = zoom
}
