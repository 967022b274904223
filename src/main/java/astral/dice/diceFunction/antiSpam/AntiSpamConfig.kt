/*
 * Holds the message limit and window length; the window is stored in milliseconds but set and read
 * in seconds, and defaults to 30 seconds.
 */
package astral.dice.diceFunction.antiSpam

class AntiSpamConfig {
    var limitedTimes = 10
    var limitedDuring = 0L
    init {
        setLimitedDuring(30)
    }
    fun setLimitedDuring(seconds : Int) {
        limitedDuring = (seconds * 1000).toLong()
    }
    fun getLimitedDuringSeconds() : Int = (limitedDuring / 1000).toInt()
}
