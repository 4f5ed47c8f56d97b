/*
 * Converts a byte array to lowercase hex, two digits per byte.
 */
package encoding

object HexEncoder {

    private val HEX_DIGITS = "0123456789abcdef".toCharArray()

    fun ByteArray.toHexString(): String {
        val result = StringBuilder(size * 2)
        this.forEach {
            // toInt sign-extends, but the masks keep only the low byte, so -1 gives indices 15 and
            // 15, which is "ff".
            val octet = it.toInt()
            val firstIndex = (octet and 0xF0).ushr(4)
            val secondIndex = octet and 0x0F
            result.append(HEX_DIGITS[firstIndex])
            result.append(HEX_DIGITS[secondIndex])
        }
        return result.toString()
    }
}
