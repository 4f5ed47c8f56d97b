/*
 * Pairs a decoded and an encoded string with the BezierUtils value between them; equality and
 * hashing use only the two strings, so a different encoding alone does not make two instances
 * unequal.
 */
package encoding

class Encodable(
    val decoded: String,
    val encoded: String,
    val encoding: BezierUtils
) {
    /**
     * Fixed at construction, which stays correct because all three properties are read-only.
     */
    val isEmpty: Boolean = decoded.isEmpty() && encoded.isEmpty()
    val isNotEmpty: Boolean = isEmpty.not()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Encodable) return false
        if (decoded != other.decoded) return false
        if (encoded != other.encoded) return false

        return true
    }

    override fun hashCode(): Int {
        var result = decoded.hashCode()
        result = 31 * result + encoded.hashCode()
        return result
    }

    override fun toString(): String {
        return "Encodable(decoded=$decoded, encoded=$encoded, encoding=${encoding.name})"
    }

    companion object {
        val EMPTY = Encodable(
            decoded = "",
            encoded = "",
            encoding = BezierUtils.Plain
        )
    }
}
