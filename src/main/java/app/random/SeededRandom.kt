/*
 * Generates seeded pseudo-random integers with a five-word xorshift combined with an added
 * counter. The constructor places the two seeds and the complement of the first into the state,
 * builds the counter from both seeds, then discards 64 outputs so the seeds mix. nextBits keeps
 * the top bits of each nextInt result.
 */
package app.random

import java.io.Serializable

class SeededRandom(seed1: Int, seed2: Int) : RandomSource(), Serializable {
    var state0: Int
    var state1: Int
    var state2: Int = 0
    var state3: Int = 0
    var state4: Int
    var counter: Int

    init {
        state0 = seed1
        state1 = seed2
        state4 = seed1.inv()

        counter = (seed1 shl 10) xor (seed2 ushr 4)
        if ((state0 or state1 or state2 or state3 or state4) == 0) {
            throw IllegalArgumentException("Initial state must have at least one non-zero element.")
        }
        for (i in 0 until 64) {
            nextInt()
        }
    }

    /**
     * Keeps the top bitCount bits. The mask is -1 for positive counts and 0 for 0, so nextBits(0)
     * returns 0 even though a shift by 32 leaves the value unchanged.
     */
    override fun nextBits(bitCount: Int): Int = (nextInt() ushr (32 - bitCount)) and ((-bitCount) shr 31)

    override fun nextInt(): Int {
        // Xorshift over five state words, plus a Weyl counter added to the output
        val t = state0 xor (state0 ushr 2)
        state0 = state1
        state1 = state2
        state2 = state3
        val v0 = state4
        state3 = v0
        state4 = (t xor (t shl 1)) xor v0 xor (v0 shl 4)

        // The counter moves by the same step on every call.
        counter += 362437
        return state4 + counter
    }

    private companion object {
        private const val serialVersionUID: Long = 0L
    }
}
