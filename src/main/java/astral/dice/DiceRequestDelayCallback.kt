/*
 * Wraps a request callback so that agreeing or rejecting happens after a random delay on a new
 * thread, and the finally action runs after each outcome.
 */
package astral.dice

import astral.dice.diceFunction.DiceLogger
import kotlin.random.Random

class DiceRequestDelayCallback(callback: DiceRequestCallback, val `finally`: () -> Unit) {
    private val callback: DiceRequestCallback = callback

    /**
     * Runs on a new thread. finish runs before finally, and both run after agree; finally runs
     * even when agree or finish throws.
     */
    fun agree(baseSecond: Int, finish: () -> Unit ){
        Thread {
            randomDelay(baseSecond)
            try {
                callback.agree()
                finish()
            } finally {
                finally()
            }
        }.start()
    }

    /**
     * Ignoring runs at once on the caller's thread, with no delay.
     */
    fun ignore(){
        callback.ignore()
        finally()
    }

    fun reject(baseSecond: Int = 2) {
        Thread{
            randomDelay(baseSecond)
            callback.reject()
            finally()
        }.start()
    }

    companion object {
        private fun randomDelay(baseSecond: Int) {
            val base = baseSecond * 1000
            // The delay is uniform in [base, 2*base) ms; baseSecond 2 gives 2000 to 3999 ms.
            val time = Random.nextInt(base, base*2).toLong()

            DiceLogger.log("current request will delay $time ms", "DiceRequestDelayCallback")
            Thread.sleep(time)
        }
    }

}
