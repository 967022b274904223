// Stand-in for the calculation.MersenneTwister generator, written from its caller in astral.dice
// (DiceRandomManager): a java.util.Random backed by commons-math3's MT19937.
package calculation

import java.util.Random

/** Shared by all threads: every draw and reseed holds the lock of this object. */
class MersenneTwister : Random() {
    // Null while the Random constructor runs, which calls setSeed(Long) before this is set.
    private val mt: org.apache.commons.math3.random.MersenneTwister? =
        org.apache.commons.math3.random.MersenneTwister()

    override fun next(bits: Int): Int = synchronized(this) { mt!!.nextInt() ushr (32 - bits) }

    override fun setSeed(seed: Long) {
        val m = mt ?: return
        synchronized(this) { m.setSeed(seed) }
    }

    fun setSeed(seed: IntArray) = synchronized(this) { mt!!.setSeed(seed) }
}
