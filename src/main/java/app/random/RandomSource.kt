/*
 * Defines a random number source in which every other method is built on nextBits, which
 * subclasses implement. nextDouble joins 26 and 27 bits into a 53-bit integer and divides it by
 * 2^53, which gives a value in [0, 1). Integer ranges use a bit shift when the span is a power of
 * two, a modulo with rejection for other spans, and repeated draws when the span overflows Int.
 * The Default companion sends each call to a platform source and serializes back to the same
 * singleton.
 */
package app.random

import hl.PlatformRandomSource
import java.io.Serializable

abstract class RandomSource {
    abstract fun nextBits(bitCount: Int): Int

    open fun nextDouble(): Double {
        return ((nextBits(26).toLong() shl 27) + nextBits(27)) / 9.007199254740992E15
    }

    /**
     * Calls nextDoubleBelow, so the upper bound is excluded here as well.
     */
    open fun nextDoubleUpTo(until: Double): Double {

        return nextDoubleBelow(until)
    }

    open fun nextDoubleBelow(until: Double): Double {
        require(until > 0.0) {
            boundsErrorMessage(0.0, until)
        }
        val from = 0.0
        val size = until - from
        var r = 0.0
        if (size.isInfinite() && !from.isInfinite() && !from.isNaN() && !until.isInfinite() && !until.isNaN()) {
            // The span overflows a double, so scale each half separately
            val scaledHalf = (until / 2.0 - from / 2.0) * nextDouble()
            r = from + scaledHalf + scaledHalf
        } else {
            r = from + nextDouble() * size
        }
        // Rounding can make the product reach until; stepping to the next lower double keeps the
        // result strictly below it.
        if (r >= until) {
            r = Math.nextAfter(until, Double.NEGATIVE_INFINITY)
        }
        return r
    }

    open fun nextInt(): Int {
        return nextBits(32)
    }

    open fun nextIntRange(from: Int, until: Int): Int {
        require(until > from) {
            boundsErrorMessage(from, until)
        }
        val size = until - from
        if (size > 0 || size == Int.MIN_VALUE) {
            // True only for powers of two, including Int.MIN_VALUE. For size 8 there are 28
            // leading zeros, so nextBits(3) gives 0..7 with no bias.
            if (size and -size == size) {
                return from + nextBits(31 - (size.countLeadingZeroBits()))
            } else {
                while (true) {
                    val bits = nextInt() ushr 1
                    val result = bits % size
                    // The sum goes negative on overflow when bits fall in the last partial block
                    // of size values; rejecting these draws keeps every remainder equally likely.
                    if (bits - result + (size - 1) >= 0) {
                        return from + result
                    }
                }
            }
        } else {
            // The range is wider than Int can count, so draw until a value falls inside it
            while (true) {
                val candidate = nextInt()
                if (candidate in from until until)
                    return candidate
            }
        }
    }

    open fun nextNonNegativeInt(): Int {
        // Draws from 0 up to this fixed bound, excluding the bound.
        return nextIntRange(0, 2147418112)
    }

    open fun nextLong(): Long {

        // The low word is sign-extended, so a negative low half lowers the result by 2^32 before
        // adding.
        val high = nextInt().toLong() shl Int.SIZE_BITS
        val low = nextInt().toLong()
        return high + low
    }

    companion object Default : RandomSource(), Serializable {
        @JvmField
        val defaultRandom: RandomSource = PlatformRandomSource.defaultPlatformRandom()

        object DefaultRandomHolder : Serializable {
            private const val serialVersionUID: Long = 0

            // Deserialization replaces the holder with the Default singleton.
            private fun readResolve(): Any = Default
        }

        /**
         * Serialization writes the holder instead of the companion.
         */
        private fun writeReplace(): Any = DefaultRandomHolder

        override fun nextBits(bitCount: Int): Int {
            return defaultRandom.nextBits(bitCount)
        }

        override fun nextDouble(): Double = defaultRandom.nextDouble()

        override fun nextDoubleUpTo(until: Double): Double = defaultRandom.nextDoubleUpTo(until)

        override fun nextDoubleBelow(until: Double): Double = defaultRandom.nextDoubleBelow(until)

        override fun nextInt(): Int = defaultRandom.nextInt()

        override fun nextIntRange(from: Int, until: Int): Int = defaultRandom.nextIntRange(from, until)

        override fun nextNonNegativeInt(): Int = defaultRandom.nextNonNegativeInt()

        override fun nextLong(): Long = defaultRandom.nextLong()
    }
}
