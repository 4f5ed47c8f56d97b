/*
 * Carries a char buffer, its length and an out value starting at zero.
 */
package com.belvirix.androidpdfium.util

import androidx.annotation.Keep

@Keep
class MarkObjArgs(buffer: CharArray, buflen: Long) {
    var buffer: CharArray = buffer
    var buflen: Long = buflen
    var out: Long = 0
}
