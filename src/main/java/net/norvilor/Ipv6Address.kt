/*
 * Holds an IPv6 address as exactly 16 octets plus an optional scope id, built either from raw
 * bytes or from eight 16-bit groups packed big-endian. Equality and hashing use only the octets,
 * so the scope id never distinguishes two addresses. The text form is computed lazily, once.
 */
package net.norvilor

import kotlin.ranges.IntRange

/**
 * IPv6 address backed by its 16 raw octets, with an optional [scopeId].
 */
public class Ipv6Address(public val scopeId: String?, private val octets: ByteArray) : ElveTiaCategory() {
    init {
        // Every constructor path ends here, so an array of any other length throws
        // IllegalArgumentException.
        require(octets.size == 16) { "Invalid IPv6 repr: $octets; expected 16 bytes" }
    }

    public constructor(
        s0: Short,
        s1: Short,
        s2: Short,
        s3: Short,
        s4: Short,
        s5: Short,
        s6: Short,
        s7: Short,
        scopeId: String?,
    ) : this(scopeId, toOctets(s0, s1, s2, s3, s4, s5, s6, s7))

    /**
     * This returns the backing array itself, so a caller that changes it changes this address.
     */
    override fun getOctets(): ByteArray = octets

    /**
     * The comparison uses octets only, so ::1 with a scope id still counts as loopback.
     */
    override val isLoopback: Boolean
        get() = this == LOOPBACK

    private val groups: List<Int> by lazy { groupsOf(this) }

    private val canonicalString: String by lazy { canonicalFormOf(this) }

    private fun appendHexGroups(
        builder: StringBuilder,
        indices: IntRange,
    ) {
        indices.joinTo(builder, separator = ":", transform = hexGroupTransform(this))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Ipv6Address) return false
        return octets.contentEquals(other.octets)
    }

    override fun hashCode(): Int = octets.contentHashCode()

    override fun toString(): String = canonicalString

    public companion object {
        public val LOOPBACK: Ipv6Address =
            Ipv6Address(
                null,
                byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01),
            )

        public val ANY_LOCAL: Ipv6Address =
            Ipv6Address(
                null,
                byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            )

        public val IPV4_MAPPED_PREFIX: ByteArray =
            byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF.toByte(), 0xFF.toByte())

        private fun toOctets(vararg shorts: Short): ByteArray {
            val result = ByteArray(16)
            shorts.forEachIndexed { i, v ->
                val unsigned = v.toInt() and 0xFFFF
                // Each group fills two bytes, high byte first: 0x2001 puts 0x20 at i*2 and 0x01 at
                // i*2+1. Masking with 0xFFFF first keeps a negative short such as -1 as 0xFFFF.
                result[i * 2] = ((unsigned ushr 8) and 0xFF).toByte()
                result[i * 2 + 1] = (unsigned and 0xFF).toByte()
            }
            return result
        }
    }
}
