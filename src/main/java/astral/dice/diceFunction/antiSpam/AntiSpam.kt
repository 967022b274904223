/*
 * Counts one sender's messages inside a time window and reports when the count reaches the
 * configured limit. Each check first resets the counter if the window has expired. commit records
 * a message, while detect only checks and bumps detectNum, so isLimitedFirst is true only on the
 * first limited check of a window.
 */
package astral.dice.diceFunction.antiSpam

class AntiSpam(private val antiSpamConfig: AntiSpamConfig) {
    private var committedTimesInTime = 0
    private var lastClearTime = System.currentTimeMillis()
    private var detectNum = 0

    private fun clearTime(){
        val nowTime = System.currentTimeMillis()
        if (nowTime - lastClearTime > antiSpamConfig.limitedDuring) {
            committedTimesInTime = 0
            lastClearTime = nowTime
            detectNum = 0
        }
    }

    fun isLimitedFirst() = detectNum == 1

    fun commit(){
        // An expired window is reset before this message is counted, so it counts in the new one.
        clearTime()
        committedTimesInTime++
        if (detect(false)) lastClearTime = System.currentTimeMillis()
    }

    fun detect() = detect(true)

    private fun detect(addDetectNum : Boolean): Boolean {
        clearTime()
        return if (committedTimesInTime >= antiSpamConfig.limitedTimes) {
            if (addDetectNum) {
                detectNum++
            }
            true
        }else{
            false
        }
    }
}
