/*
 * Gives each thread its own java.util.Random, created the first time that thread calls
 * currentRandom.
 */
package app.random

import java.util.Random

class ThreadLocalRandomSource : RandomBase() {

    class RandomHolder : ThreadLocal<Random>() {
        protected override fun initialValue(): Random {
            return Random()
        }
    }

    val randomHolder = RandomHolder()

    override fun currentRandom(): Random {
        return randomHolder.get()
    }
}
