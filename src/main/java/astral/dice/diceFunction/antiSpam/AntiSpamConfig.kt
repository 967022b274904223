package astral.dice.diceFunction.antiSpam

class AntiSpamConfig {
    var limitedTimes = 10
    /**
     * Milliseconds, while setLimitedDuring takes seconds.
     */
    var limitedDuring = 0.toLong()
    init {
        setLimitedDuring(30)
    }
    fun setLimitedDuring(v : Int) {
        // Seconds to milliseconds, e.g. 30 -> 30000.
        limitedDuring = (v * 1000).toLong()
    }
    /**
     * Back to whole seconds; any part below 1000 ms is dropped.
     */
    fun getLimitedDuring_2() : Int = (limitedDuring / 1000).toInt()
}
