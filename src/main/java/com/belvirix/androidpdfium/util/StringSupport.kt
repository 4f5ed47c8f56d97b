/*
 * Turns a string into UTF-16LE bytes followed by two zero bytes, the two-byte null terminator of a
 * UTF-16 string.
 */
package com.belvirix.androidpdfium.util

class StringSupport {
    companion object {
        fun toUTF16NullTerminated(str: String): ByteArray {
            val dd = str.toByteArray(charset = Charsets.UTF_16LE)
            // copyOf pads new slots with zero, so each one-byte grow already adds a zero. For
            // "Ab", the 4 encoded bytes become 6.
            var retVal: ByteArray = dd.copyOf(dd.size + 1)
            retVal.set(index = dd.size, 0x00)// 2 bytes
            retVal = retVal.copyOf(retVal.size + 1)
            retVal.set(index = retVal.size - 1, 0x00)// 2 bytes
            return retVal
        }
    }
}
